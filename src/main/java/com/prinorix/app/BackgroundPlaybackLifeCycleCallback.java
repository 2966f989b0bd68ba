/*
 * Tracks the app's activities to detect when it leaves the foreground from the main or playback
 * screens. A counter of started minus stopped activities tells whether the stopping activity was
 * the last one visible. When it was, the callback marks the app as in background, tells the
 * registered OnAppBackgroundListener, and stores that activity's class name. Starting an activity
 * of that same class later tells the listener to resume.
 */
package com.prinorix.app;

import android.app.Activity;

import com.prinorix.playback.FullScreenPlaybackActivity;
import com.prinorix.playback.PlaybackActivity;
import com.prinorix.playback.helpers.OnAppBackgroundListener;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;

import timber.log.Timber;

public class BackgroundPlaybackLifeCycleCallback extends SimpleActivityLifeCycleCallback {

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so it holds the
     * number of started, not-yet-stopped activities.
     */
    private int counter = 0;
    private boolean wasInBackground = false;
    private boolean inBackground = false;
    private String suspendedActivityName = null;
    private OnAppBackgroundListener onAppBackgroundListener = null;

    @Override
    public void onActivityStarted(final Activity activity) {
        super.onActivityStarted(activity);

        String clazzName = activity.getComponentName().getClassName();
        // With no suspended activity the name is null, so equals is false and no resume is
        // reported.
        if (clazzName.equals(suspendedActivityName)) {
            if (onAppBackgroundListener != null) {
                // inBackground is cleared only when a listener is set; without one it stays true.
                inBackground = false;
                onAppBackgroundListener.resumeFromBackground();
            }
        }

        // A splash screen starting keeps the stored name, so a later start of the suspended
        // activity can still report the resume.
        if (!(activity instanceof SplashActivity)) {
            suspendedActivityName = null;
        }

        counter++;
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        super.onActivityStopped(activity);

        if (activity instanceof CODESMainActivity || activity instanceof FullScreenPlaybackActivity || activity instanceof PlaybackActivity) {
            // The count is checked before the decrement below, so 1 means this activity was the
            // last one started.
            if (counter == 1) {
                wasInBackground = true;
                inBackground = true;
                if (onAppBackgroundListener != null) {
                    onAppBackgroundListener.goingToBackground();
                }
                suspendedActivityName = activity.getComponentName().getClassName();
            }
        }

        counter--;
    }

    /**
     * Clears only wasInBackground; inBackground is left unchanged.
     */
    public void reset() {
        Timber.d("reset");
        wasInBackground = false;
    }

    public boolean wasInBackground() {
        return wasInBackground;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setOnAppBackgroundListener(OnAppBackgroundListener onAppBackgroundListener) {
        Timber.d("setOnAppBackgroundListener %s", onAppBackgroundListener);
        this.onAppBackgroundListener = onAppBackgroundListener;
    }
}
