/*
 * Defines the contract for a FrameLayout-based control that drives an ExoPlayer. Subclasses supply
 * visibility, play/pause, seeking, focus and listener wiring, while the base holds a resize mode,
 * a default seek dispatcher and a progress-refresh scheduler. A subclass implements updateProgress
 * and, after refreshing its display, calls scheduleUpdatingProgress, which posts
 * updateProgressAction back on this view so that updateProgress runs again after a computed delay.
 * The nested interfaces are the callbacks through which the control reports aspect changes,
 * orientation resets, play/pause, playback lifecycle, track and caption changes, and visibility
 * changes to its host.
 */
package com.prinorix.playback.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.prinorix.entity.Video;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

/**
 *         Abstract video playback control
 */
public abstract class AbstractPlaybackControl extends FrameLayout {

    /**
     * Held as one fixed Runnable instance so that removeCallbacks can cancel exactly the update
     * that postDelayed scheduled.
     */
    protected final Runnable updateProgressAction = this::updateProgress;
    /**
     * Starts in fit mode; getResizeMode reports it, and subclasses may change it.
     */
    protected int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Base period in milliseconds between progress refreshes.
     */
    private static final int DEFAULT_DELAY_MS = 500;

    /**
     * Seeks directly on the player and reports success even when the player is null, so a caller
     * that refreshes progress only after a declined dispatch does not refresh in that case.
     */
    public static final SeekDispatcher DEFAULT_SEEK_DISPATCHER =
            (player, windowIndex, positionMs) -> {
                if (player != null) {
                    player.seekTo(windowIndex, positionMs);
                }
                return true;
            };

    public AbstractPlaybackControl(Context context) {
        super(context);
    }

    public AbstractPlaybackControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractPlaybackControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractPlaybackControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract Player.EventListener getEventListener();

    public abstract boolean isPlayerPrepared();

    public abstract void updateSizeFormat(int sizeFormat);

    public abstract void setSeekDispatcher(SeekDispatcher seekDispatcher);

    public abstract void setControlsListener(PlaybackControlsListener listener);

    public abstract void setPlayPauseListener(PlaybackPlayPauseListener listener);

    public abstract void setAspectListener(PlaybackAspectListener listener);

    public abstract void setResetOrientationListener(PlaybackResetOrientationListener listener);

    public abstract PlaybackControlsListener getPlaybackControlsListener();

    public abstract boolean attemptToChangeAspect(boolean isGoodToChange);

    public abstract void hide();

    public abstract boolean isVisible();

    public abstract void show();

    public abstract void pause();

    public abstract void play();

    public abstract void initFocus();

    public abstract void hideAfterTimeout();

    public abstract boolean dispatchMediaKeyEvent(KeyEvent event);

    public abstract void rewind();

    public abstract void setPlayer(ExoPlayer player, Video video);

    public abstract void setVisibilityListener(VisibilityListener visibilityListener);

    protected abstract void updateProgress();

    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * Posts the next progress refresh. Nothing is posted for a null player or an idle or ended
     * state, which ends the refresh loop. While playing and ready, the delay lands on the next 500
     * ms boundary of the position, e.g. position 1230 gives 500 - 230 = 270 ms; if that is under
     * 100 ms it moves one period further, e.g. position 1450 gives 50 + 500 = 550 ms. Otherwise,
     * such as when paused or buffering, the delay is a flat 500 ms.
     */
    protected void scheduleUpdatingProgress(long position, Player player) {
        int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();

        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            return;
        }

        long delayMs;
        if (player.getPlayWhenReady() && state == Player.STATE_READY) {
            delayMs = DEFAULT_DELAY_MS - (position % DEFAULT_DELAY_MS);
            if (delayMs < (DEFAULT_DELAY_MS / 5)) {
                delayMs += DEFAULT_DELAY_MS;
            }
        } else {
            delayMs = DEFAULT_DELAY_MS;
        }

        postDelayed(updateProgressAction, delayMs);
    }

    public interface SeekDispatcher {

        /**
         * Dispatches a seek to the specified player, window and position.
         *
         * @param player The player to seek.
         * @param windowIndex The index of the window.
         * @param positionMs The seek position in the specified window.
         * @return True if the seek was dispatched. False otherwise.
         */
        boolean dispatchSeek(
                ExoPlayer player,
                int windowIndex,
                long positionMs);
    }

    public interface PlaybackAspectListener {
        void onActionAspect(@AspectRatioFrameLayout.ResizeMode int mode);
    }

    public interface PlaybackResetOrientationListener {
        void onActionResetOrientation();
    }

    public interface PlaybackPlayPauseListener {
        void onActionPlay();
        void onActionPause();
    }

    public interface PlaybackControlsListener {
        void onActionVideoReady();
        void onActionVideoComplete();
        void onActionError(ExoPlaybackException error);
        void onActionPlay();
        void onActionPause();
        void onActionJump();
        void onActionHome();
        void onAudioTrackChanged(String language);
        void onClosedCaptionsChanged(String language);
        void onZoomPressed();
        void onMinimizeButtonPressed();
        void onActionNextVideo();
        void onActionPreviousVideo();

        boolean getHasClosedCaptions();

        DefaultTrackSelector getTrackSelector();

        Context getListenerContext();
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
