/*
 * Implements the control as a bare progress bar with cue markers overlaid, with hiding, focus,
 * aspect and media-key handling left as no-ops. setPlayer stores the ExoPlayer and fills the cue
 * overlay from the video's duration; the listener from getEventListener, once added to the player,
 * refreshes the bar on state, position and timeline events and relays readiness, completion and
 * errors to the controls listener. Refreshing runs as a self-rescheduling loop that continues only
 * while the view is visible and attached to a window. play, pause and rewind act on the stored
 * player and notify both the play/pause and controls listeners.
 */
package com.prinorix.playback.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.playback.CueProgressOverlay;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import timber.log.Timber;

/**
 *         Minimal player controls showing only a progress bar with cue markers.
 */
public class SimplePlaybackControlView extends AbstractPlaybackControl {

    private VisibilityListener visibilityListener;
    private PlaybackPlayPauseListener playPauseListener;
    /**
     * Compared with 1 in show; starting at landscape lets the view be shown until updateSizeFormat
     * sets another value.
     */
    private int videoSizeFormat = Configuration.ORIENTATION_LANDSCAPE;
    protected final SeekBar progressBar;

    private final Runnable hideAction = this::hide;
    private final ComponentListener componentListener = new ComponentListener();
    private PlaybackControlsListener controlsListener;
    private ExoPlayer player;
    private boolean isPlayerPrepared;
    private boolean isAttachedToWindow;
    private CueProgressOverlay cueProgressOverlay;

    private SeekDispatcher seekDispatcher = DEFAULT_SEEK_DISPATCHER;
    /**
     * Resolution of the bar: positions are scaled to 0..1000 of the duration.
     */
    private static final int PROGRESS_BAR_MAX = 1000;


    public SimplePlaybackControlView(Context context) {
        this(context, null);
    }

    public SimplePlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout from getLayoutId into this view and fixes the bar's maximum before any
     * progress is set, so progressBarValue's 0..1000 scale maps onto it. With a theme present, the
     * bar and the cue overlay both get half the theme's edge margin as height so the markers line
     * up with the bar, e.g. a 24 px margin gives 12 px.
     */
    public SimplePlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        progressBar = findViewById(R.id.exo_progress);
        progressBar.setMax(PROGRESS_BAR_MAX);
        cueProgressOverlay = findViewById(R.id.cuesProgressOverlay);

        ConfigurationManager.getTheme().ifPresent(theme -> {
            int height = theme.getEdgeMarginPx() / 2;
            progressBar.getLayoutParams().height = height;
            cueProgressOverlay.getLayoutParams().height = height;
        });
    }

    @Override
    public Player.EventListener getEventListener() {
        return componentListener;
    }

    public void setPlayPauseListener(PlaybackPlayPauseListener playPauseListener) {
        this.playPauseListener = playPauseListener;
    }

    public void setControlsListener(PlaybackControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    public PlaybackControlsListener getPlaybackControlsListener() { return this.controlsListener; }

    public ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public void setPlayer(ExoPlayer player, Video video) {
        // The prepared flag is cleared on every call, even when the same player is passed again;
        // only a different player refreshes progress and adds cue markers, which needs a non-null
        // video.
        isPlayerPrepared = false;
        if (this.player == player) {
            return;
        }
        this.player = player;
        this.updateProgress();
        updateCuesOverlay(video.getDuration());
    }

    /**
     * Adds one marker per loop cue at the cue's seek value divided by the video duration, e.g. a
     * seek of 30 over a duration of 120 gives 0.25; with a duration of zero or less nothing is
     * added, which also avoids dividing by zero.
     */
    public void updateCuesOverlay(double videoDuration) {
        if (videoDuration > 0) {
            ContentManager.getInstance()
                    .getLoopCuesStream()
                    .map(loop -> loop.getSeekFloat() / (float) videoDuration)
                    .forEach(seek -> cueProgressOverlay.addPercentPosition(seek));
            cueProgressOverlay.invalidate();
        }
    }

    @Override
    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * Passing null restores the default dispatcher, so seekDispatcher is never null when seekTo
     * uses it.
     */
    public void setSeekDispatcher(SeekDispatcher seekDispatcher) {
        this.seekDispatcher =
                seekDispatcher == null ? DEFAULT_SEEK_DISPATCHER : seekDispatcher;
    }

    @Override
    public void show() {
        // Configuration.ORIENTATION_PORTRAIT has the value 1, so a size format set to it keeps the
        // view from being shown.
        if (videoSizeFormat == 1) {
            return;
        }
        // The listener is told and progress restarts only on a change from not visible to visible.
        if(!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(getVisibility());
            }
            updateProgress();
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void updateProgress() {
        // Ends the loop while hidden or detached; show and onAttachedToWindow start it again.
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        // Without a player both positions read as 0, so the bar shows empty.
        long position =
                player == null ? 0 : player.getCurrentPosition();
        long bufferedPosition =
                player == null ? 0 : player.getBufferedPosition();
        if (progressBar != null) {
            progressBar.setProgress(progressBarValue(position));
            progressBar.setSecondaryProgress(progressBarValue(bufferedPosition));
        }

        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);
        // Because any pending run was just removed, events and the timer never stack up parallel
        // refresh chains.
        scheduleUpdatingProgress(position, player);
    }

    /**
     * Seeks to the start of the current window, then starts playback and notifies the listeners
     * through play.
     */
    public void rewind() {
        Timber.v("On rewind action");
        seekTo(0);
        play();
    }

    /**
     * The player state changes first; the play/pause listener is then notified before the controls
     * listener, and play follows the same order.
     */
    public void pause() {
        Timber.v("On Pause action");
        player.setPlayWhenReady(false);
        if (playPauseListener != null) {
            playPauseListener.onActionPause();
        }
        if (controlsListener != null) {
            controlsListener.onActionPause();
        }
    }

    public void play() {
        Timber.v("On Play action");
        player.setPlayWhenReady(true);
        if (playPauseListener != null) {
            playPauseListener.onActionPlay();
        }
        if (controlsListener != null) {
            controlsListener.onActionPlay();
        }
    }

    /**
     * The minimal view never changes aspect, so it always declines.
     */
    public boolean attemptToChangeAspect(boolean isGoodToChange) {
        return false;
    }

    private void seekTo(long positionMs) {
        seekTo(player.getCurrentWindowIndex(), positionMs);
    }

    /**
     * A declined seek leaves the position unchanged, so the bar is redrawn at once instead of
     * waiting for a player event.
     */
    private void seekTo(int windowIndex, long positionMs) {
        if (!seekDispatcher.dispatchSeek(player, windowIndex, positionMs)) {
            updateProgress();
        }
    }

    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void setResetOrientationListener(PlaybackResetOrientationListener listener) {
        // no op
    }

    @Override
    public void setAspectListener(PlaybackAspectListener listener) {
        // no op
    }

    @Override
    public void hide() {
        // no op
    }

    @Override
    public void hideAfterTimeout() {
        // no op
    }

    @Override
    public void initFocus() {
        // no op
    }

    protected void onVideoReady() {
        // no op, override in derived class
    }

    protected int getLayoutId() {
        return R.layout.view_playback_simple_control;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        updateProgress();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        // Cancels pending progress and hide posts so nothing runs against a detached view; the
        // cleared flag also stops updateProgress from rescheduling.
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchMediaKeyEvent here always returns false, so handling falls to the standard key
        // dispatch; any handled key shows the view.
        boolean handled = dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
        if (handled) {
            show();
        }
        return handled;
    }

    /**
     * Scales a position in milliseconds to the bar's 0..1000 range, multiplying before dividing in
     * long arithmetic; e.g. 45000 ms of a 180000 ms video gives 250. An unknown or zero duration
     * yields 0.
     */
    private int progressBarValue(long position) {
        long duration =
                player == null ? C.TIME_UNSET : player.getDuration();

        return duration == C.TIME_UNSET || duration == 0 ? 0
                : (int) ((position * PROGRESS_BAR_MAX) / duration);
    }

    public boolean isPlayerPrepared() {
        return isPlayerPrepared;
    }

    /**
     * Only stored; show reads it the next time it is called.
     */
    public void updateSizeFormat(int sizeFormat) {
        videoSizeFormat = sizeFormat;
    }

    private final class ComponentListener implements Player.EventListener, OnClickListener {

        // Player.EventListener

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing.
        }

        /**
         * Progress is refreshed on every state change, but the prepared flag and callbacks are
         * updated only when a controls listener is set. READY marks the player prepared, reports
         * readiness and then calls onVideoReady for subclasses; ENDED clears the flag and reports
         * completion.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateProgress();
            if (controlsListener == null) {
                return;
            }

            if (playbackState == Player.STATE_READY) {
                isPlayerPrepared = true;
                controlsListener.onActionVideoReady();
                onVideoReady();
            }

            if (playbackState == Player.STATE_ENDED) {
                isPlayerPrepared = false;
                controlsListener.onActionVideoComplete();
            }
        }

        @Override
        public void onSeekProcessed() {
            // Do nothing.
        }

        /**
         * Seeks and other jumps change the position without a state change, so the bar is
         * refreshed here.
         */
        @Override
        public void onPositionDiscontinuity(int reason) {
            updateProgress();
        }

        /**
         * A new timeline can change the duration that progressBarValue scales by.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            updateProgress();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups,
                                    TrackSelectionArray trackSelections) {
            // Do nothing.
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // Do nothing.
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            // Do nothing.
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            // Do nothing.
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Logs the error type before handing the error to the controls listener, if one is
            // set.
            Timber.w("onPlayerError %s", error.type);
            if (controlsListener != null) {
                controlsListener.onActionError(error);
            }
        }

        @Override
        public void onClick(View view) {

        }
    }
}
