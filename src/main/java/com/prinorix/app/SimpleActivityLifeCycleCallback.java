/*
 * Implements every ActivityLifecycleCallbacks method by only logging the event and the activity
 * through Timber. Subclasses can override just the callbacks they need and call super to keep this
 * logging.
 */
package com.prinorix.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import timber.log.Timber;

public class SimpleActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Timber.d("onActivityCreated %s", activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Also logs the callback instance itself, telling apart entries from separate registered
        // instances.
        Timber.d("onActivityStarted %s %s", activity, this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("onActivityResumed %s", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("onActivityPaused %s", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d("onActivityStopped %s", activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Timber.d("onActivitySaveInstanceState %s", activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Timber.d("onActivityDestroyed %s", activity);
    }
}
