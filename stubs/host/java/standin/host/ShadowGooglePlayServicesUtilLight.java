// Stand-in for Google Play services on the TV device (a Robolectric shadow): the device has them,
// as an Android TV device does; no service of theirs answers.
package standin.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Ignores minApkVersion, which the real check compares with the installed version.
        return ConnectionResult.SUCCESS;
    }
}
