/*
 * Shows one video in a PlaybackFragment and picks the screen orientation from the video's aspect
 * ratio. The orientation chosen at launch is kept in a field and decides how later orientation
 * requests behave. While the activity is resumed, a VideoRoutingListener is attached so routing
 * events can cancel playback or open fragments inside the playback fragment.
 */
package com.prinorix.playback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.Video;
import com.prinorix.ui.BaseAppCompatActivity;

import java8.util.Optional;

import timber.log.Timber;

public class PlaybackActivity extends BaseAppCompatActivity {
    private static final String PARAM_VIDEO = "param_video";
    private static final String PARAM_ORIENTATION = "param_orientation";

    private int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    private VideoRoutingListener routingListener;

    /**
     * Start empty activity for the incoming {@link Video}
     */
    public static void startWith(Context context, Video video) {
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra(PARAM_VIDEO, video);

        // An aspect ratio at or below 1 means a portrait or square video. Portrait is requested
        // only when Common.isLandscapeOrientation() is false; otherwise the extra is omitted and
        // onCreate falls back to landscape.
        if (video.getAspectRatio() <= 1 && !Common.isLandscapeOrientation()) {
            intent.putExtra(PARAM_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");

        this.routingListener = new VideoRoutingListener();

        orientation = getIntent().getIntExtra(PARAM_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Runs before super.onCreate, so the orientation is requested before the base activity's
        // setup.
        updateOrientation(orientation);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playback_fullscreen);

        // portrait videos get style 3, all others 4
        int playbackStyle = orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? 3 : 4;

        Video video = (Video) getIntent().getSerializableExtra(PARAM_VIDEO);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it. commitAllowingStateLoss lets the commit go through even after state has been saved.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.playbackContainer, PlaybackFragment.newInstance(video, playbackStyle), "PlaybackFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Timber.d("onDestroy");

        routingListener = null;
    }

    @Override
    public void onBackPressed() {
        Timber.d("onBackPressed");

        cancel();
    }

    void cancel() {
        getPlaybackFragment().ifPresent(PlaybackFragment::cancel);
    }

    /**
     * Empty when the container is empty or holds another fragment type, so cancel and addFragment
     * then do nothing.
     */
    @CheckResult
    private Optional<PlaybackFragment> getPlaybackFragment() {
        return Optional.ofNullable(getSupportFragmentManager().findFragmentById(R.id.playbackContainer))
                .filter(f -> f instanceof PlaybackFragment)
                .map(f -> (PlaybackFragment) f)
                .or(Optional::empty);
    }

    /**
     * Adds the fragment through the playback fragment's child fragment manager and pushes the
     * transaction onto the back stack.
     */
    void addFragment(@NonNull Fragment fragment, @NonNull String tag) {
        getPlaybackFragment()
                .ifPresent(fr -> fr.getChildFragmentManager().beginTransaction().add(R.id.playbackContainer, fragment, tag).addToBackStack(null).commit());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Timber.d("onResume");

        updateOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        if (routingListener != null) {
            routingListener.attach(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Timber.d("onPause");

        updateOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if (routingListener != null) {
            routingListener.detach();
        }
    }

    /**
     * The argument applies only to landscape launches on API 27+ when
     * Common.isLandscapeOrientation() is false, which lets onResume and onPause switch between
     * landscape and portrait. Otherwise the launch orientation is reapplied, so a portrait video
     * stays portrait even when onResume passes landscape.
     */
    private void updateOrientation(int currentOrientation) {
        Timber.d("updateOrientation %s", currentOrientation);

        // orientation is left unchanged on TVs
        if (Common.isTV()) {
            Timber.d("updateOrientation on TV currentOrientation %s", getRequestedOrientation());
            return;
        }

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !Common.isLandscapeOrientation()) {
            setRequestedOrientation(currentOrientation);
        } else {
            setRequestedOrientation(orientation);
        }
    }
}
