// Stand-in for Connect SDK's logging helper: writes to the Android log.
package com.connectsdk;

import android.util.Log;

public class Utility {
    private static final String TAG = "ConnectSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
