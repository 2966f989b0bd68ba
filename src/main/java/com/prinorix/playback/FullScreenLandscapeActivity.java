/*
 * Base activity that requests sensor-driven landscape while it is created or resumed and
 * sensor-driven portrait when paused, so full-screen playback subclasses rotate without extra
 * code.
 */
package com.prinorix.playback;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.prinorix.app.Common;
import com.prinorix.ui.BaseAppCompatActivity;

import timber.log.Timber;

public abstract class FullScreenLandscapeActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate");

        updateOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Timber.d("onResume");

        updateOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Timber.d("onPause");

        updateOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void updateOrientation(int orientation) {
        Timber.d("updateOrientation %s", orientation);
        // Disable orientation change on TVs
        if (!Common.isTV()) {
            // The request is made only on API 27 (O_MR1) and later and only when
            // Common.isLandscapeOrientation() is false; otherwise the activity keeps its current
            // orientation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !Common.isLandscapeOrientation()) {
                setRequestedOrientation(orientation);
            }
        }
    }
}
