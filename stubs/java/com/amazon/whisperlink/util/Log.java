// Stand-in for WhisperLink's logger: writes to the Android log.
package com.amazon.whisperlink.util;

public class Log {
    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
