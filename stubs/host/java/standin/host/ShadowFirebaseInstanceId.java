// Stand-in for the FCM registration that Google Play services do on the TV device (a Robolectric
// shadow): the device hands the app a registration token for its instance; no server is reached.
package standin.host;

import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        String device = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String id = "iid-" + device;
        String token = "fcm-token-" + device;
        // This task is already complete when returned; the real one completes later, after
        // registration with the server.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
