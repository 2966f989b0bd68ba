/*
 * Hosts a full-screen PlaybackFragment that another fragment launches for a result. Back presses
 * go to that fragment's cancel, and a registered listener can intercept key events before normal
 * dispatch.
 */
package com.prinorix.playback;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.prinorix.R;

import timber.log.Timber;

public class FullScreenPlaybackActivity extends FullScreenLandscapeActivity {
    public static final int REQUEST_CODE = 554;
    private OnDispatchKeyListener onDispatchKeyListener;

    public static final int RESULT_CANCEL = 100;

    /**
     * Uses startActivityForResult, so the calling fragment receives the result under REQUEST_CODE.
     */
    public static void startWith(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), FullScreenPlaybackActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playback_fullscreen);

        Timber.d("onCreate");

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.playbackContainer, PlaybackFragment.newFullScreenInstance()).commit();
        }
    }

    /**
     * super is not called, so back never finishes the activity directly. When the container holds
     * no PlaybackFragment, the press is ignored.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.playbackContainer);

        if (fragment instanceof PlaybackFragment) {
            ((PlaybackFragment) fragment).cancel();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener gets the first look; default dispatch runs when it returns false or no
        // listener is set.
        return onDispatchKeyListener != null ? onDispatchKeyListener.onHandleKeys(event) || super.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }

    public void setOnDispatchKeyListener(OnDispatchKeyListener onDispatchKeyListener) {
        this.onDispatchKeyListener = onDispatchKeyListener;
    }

    public interface OnDispatchKeyListener {
        boolean onHandleKeys(KeyEvent event);
    }
}
