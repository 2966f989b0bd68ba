// Stand-in for the 360-degree renderer's GL helper: tells whether the device has OpenGL ES 2.
package com.asha.vrlib.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

public class GLUtil {
    public static boolean supportsEs2(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x20000;
    }
}
