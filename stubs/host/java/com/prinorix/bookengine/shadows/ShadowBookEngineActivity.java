// Stand-in for the native book engine behind BookEngineActivity (a Robolectric shadow): records
// each book launched and closed, and keeps a launched book in the store ShadowBookManager reads.
package com.prinorix.bookengine.shadows;

import com.prinorix.bookengine.BookEngineActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = BookEngineActivity.class, isInAndroidSdk = false)
public class ShadowBookEngineActivity extends ShadowActivity {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void launchBookWithID(String id, String name, String absolutePath, String assetsVersion,
            String splashPath, float globalEffectsVolume, float backgroundMusicVolume, boolean narrationEnabled,
            boolean hasAccelerometer) {
        calls.add("launchBookWithID " + id + " " + name + " " + absolutePath + " " + assetsVersion + " "
                + splashPath + " " + globalEffectsVolume + " " + backgroundMusicVolume + " " + narrationEnabled
                + " " + hasAccelerometer);
        ShadowBookManager.store(id);
    }

    @Implementation
    protected void closeBook() {
        calls.add("closeBook");
    }

    // What the engine was asked, oldest first.
    public static List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    @Resetter
    public static void resetCalls() {
        calls.clear();
    }
}
