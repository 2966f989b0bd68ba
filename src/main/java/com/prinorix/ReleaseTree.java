/*
 * Timber tree that drops VERBOSE and DEBUG. It writes INFO and WARN to logcat, sends ASSERT
 * through wtf, and sends ERROR to both logcat and Crashlytics.
 */
package com.prinorix;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class ReleaseTree extends Timber.Tree {
    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Log.INFO is 4, so VERBOSE (2) and DEBUG (3) return here.
        if (priority < Log.INFO) {
            return;
        }

        if (priority == Log.ERROR) {
            logToLogcat(priority, tag, message, t);
            logToCrashlytics(priority, tag, message, t);
        } else if (priority == Log.ASSERT) {
            // The throwable is not passed on here or in the next branch; only ERROR logs it.
            android.util.Log.wtf(tag, message);
        } else {
            android.util.Log.println(priority, tag, message);
        }
    }

    private void logToLogcat(int priority, String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }

    private void logToCrashlytics(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Custom keys are overwritten by each error, so they hold the values of the latest one.
        crashlytics.setCustomKey(CRASHLYTICS_KEY_PRIORITY, priority);
        crashlytics.setCustomKey(CRASHLYTICS_KEY_TAG, tag);
        crashlytics.setCustomKey(CRASHLYTICS_KEY_MESSAGE, message);

        // With no throwable, the message is wrapped in a new Exception so Crashlytics still
        // records an event; its stack trace points here.
        if (null == t) {
            crashlytics.recordException(new Exception(message));
        } else {
            crashlytics.recordException(t);
        }
    }

}
