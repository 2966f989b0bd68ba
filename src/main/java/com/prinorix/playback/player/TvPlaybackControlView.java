/*
 * Drives an ExoPlayer from a TV remote through an overlay that holds play and pause buttons, a
 * seek bar, position and duration labels and a segment title; the overlay fades in and out and
 * hides itself after a timeout. Player events reach ComponentListener, which refreshes the buttons
 * and progress and passes ready, ended and error states to the controls listener. Key input
 * arrives two ways: dispatchMediaKeyEvent handles hardware media keys, and a KeyNavigator callback
 * turns D-pad left and right into seeks, next or previous, or catch-up, depending on whether the
 * video is linear, live or on demand. Every refresh method returns early unless the view is both
 * visible and attached, so show() and onAttachedToWindow() are what bring the controls up to date.
 * Linear videos take their times from the current segment in VideoSegmentsLiveData instead of from
 * the player, and caption and audio choices are built from the track selector's mapped tracks and
 * returned through the controls listener.
 */
package com.prinorix.playback.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.playback.VideoSizeFormat;
import com.prinorix.tv.util.DefaultKeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigator;
import com.prinorix.ui.utils.FocusedEffectStateListDrawable;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.ChoiceItem;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.StringChoiceItem;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import timber.log.Timber;

/**
 * A view for controlling {@link ExoPlayer} instances.
 */
public class TvPlaybackControlView extends AbstractPlaybackControl {

    /**
     * Renderer index passed to getTrackGroups when the audio track groups are listed.
     */
    private static final int TRACK_AUDIO = 1;

    /**
     * Renderer index passed to getTrackGroups when the caption track groups are listed.
     */
    private static final int TRACK_TEXT = 2;

    /**
     * The default fast forward increment, in milliseconds.
     */
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;

    /**
     * Delay in milliseconds from hideAfterTimeout until the fade-out starts; hideAtMs also uses it
     * to record the deadline.
     */
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    /**
     * Range of the seek bar. Positions map onto it in proportion to the duration, so 30 s of a 120
     * s video gives 250.
     */
    private static final int PROGRESS_BAR_MAX = 1000;

    protected final ImageView playButton;
    protected final ImageView pauseButton;
    protected final SeekBar progressBar;

    private final TextView contentTitleView;
    private final TextView positionView;
    private final TextView durationView;
    /**
     * Shared buffer behind formatter. stringForTime empties it before each use, because Formatter
     * appends to its target.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    /**
     * Reused window that updateNavigation fills from the timeline to read isSeekable, so no window
     * object is allocated per update.
     */
    private final Timeline.Window currentWindow;
    /**
     * One object acts as the player event listener, the seek bar listener and the click listener
     * for both buttons.
     */
    private final ComponentListener componentListener;
    private PlaybackControlsListener controlsListener;
    private PlaybackPlayPauseListener playPauseListener;
    private ExoPlayer player;
    private VisibilityListener visibilityListener;
    /**
     * Never null once built: the constructor sets the default dispatcher, and setSeekDispatcher
     * swaps a null for the default.
     */
    private SeekDispatcher seekDispatcher;

    /**
     * Uptime in milliseconds at which the overlay should hide, or C.TIME_UNSET when no hide is
     * pending. It is kept across detach so onAttachedToWindow can reschedule the hide or run it at
     * once.
     */
    private long hideAtMs;
    /**
     * True while the user drags the seek bar. updateProgress then leaves the thumb and the
     * position text alone so they do not jump back under the user's finger.
     */
    private boolean dragging;
    /**
     * Last value given to updateSizeFormat. A value of 1 makes show do nothing, and
     * VideoSizeFormat.fullScreenMode on it decides whether focus moves when the video is ready and
     * whether the segment title appears.
     */
    private int videoSizeFormat = 2;
    /**
     * Step that the media fast-forward key adds to the position; zero or a negative value turns
     * that key into a no-op.
     */
    private int fastForwardMs;

    private Video video;
    /**
     * Set true on STATE_READY and false on STATE_ENDED, but only while a controls listener is set;
     * setPlayer also resets it to false.
     */
    private boolean isPlayerPrepared;

    /**
     * Looked up and styled only in the single-argument constructor.
     */
    private TextView showOptionsView;
    /**
     * Posted by hideAfterTimeout and cancelled on detach, on drag start and when the hide
     * finishes; it runs the animated hide.
     */
    private final Runnable hideAction = this::hide;
    /**
     * Holds the play and pause buttons. The key callback checks membership here to choose between
     * seeking and moving focus.
     */
    private final Set<View> playPauseControls = new HashSet<>();
    private KeyNavigator keyNavigator;

    /**
     * Tracks attach state. Update methods do nothing while it is false, and hideAfterTimeout posts
     * its callback only while it is true.
     */
    private boolean isAttachedToWindow;
    /**
     * Set once onSizeChanged has resized the bar. The next linear progress update then applies the
     * segment-based visibility once and clears the flag.
     */
    private boolean progressSizeUpdated = false;

    /**
     * Configuration is read once per instance. The flags below fall back to false when the theme
     * or constants are absent.
     */
    Optional<Theme> theme = ConfigurationManager.getTheme();
    Optional<Constants> constants = ConfigurationManager.getConstants();

    private final boolean videoSmallBackButtonEnabled = theme.map(Theme::isVideoSmallBackButtonEnabled).orElse(false);
    private final boolean jumpEnabled = constants.map(Constants::isJumpEnabled).orElse(false);
    private final boolean favoritesEnabled = constants.map(Constants::isFavoritesEnabled).orElse(false);
    private final boolean videoRotationEnabled = constants.map(Constants::videoRotationEnabled).orElse(false);
    private final boolean disableFeatureNextPrevious = theme.map(Theme::isDisableFeatureNextPrevious).orElse(false);

    /**
     * Constructor for creation from code. It runs the full constructor chain, then gives the
     * options label a theme-based top margin (0 when there is no theme) and the primary font.
     */
    public TvPlaybackControlView(Context context) {
        this(context, null);

        showOptionsView = findViewById(R.id.view_show_options);
        int marginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        CODESViewUtils.setMarginTop(showOptionsView, marginPx);
        Utils.applyFont(showOptionsView, App.graph().fontManager().getPrimaryFont(), -1);
        initNavigation();
    }

    // Default constructor used to instantiate the view from XML
    public TvPlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initNavigation();
    }

    /**
     * Main constructor. It inflates the layout, wires both buttons and the seek bar to
     * componentListener and starts hidden, so nothing is drawn or refreshed until show is called.
     */
    public TvPlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fastForwardMs = DEFAULT_FAST_FORWARD_MS;
        currentWindow = new Timeline.Window();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        componentListener = new ComponentListener();
        seekDispatcher = DEFAULT_SEEK_DISPATCHER;

        LayoutInflater.from(context).inflate(R.layout.view_tv_playback_control, this);

        // Lets the child buttons take focus before the container itself does, which D-pad focus on
        // play and pause relies on.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        playButton = findViewById(R.id.button_play);
        setUpButton(playButton, R.drawable.play_button);

        pauseButton = findViewById(R.id.button_pause);
        setUpButton(pauseButton, R.drawable.pause_button);

        contentTitleView = findViewById(R.id.view_content_title);
        Utils.applyFont(contentTitleView, App.graph().fontManager().getSecondaryFont(), -1);

        durationView = findViewById(R.id.exo_duration);
        positionView = findViewById(R.id.exo_position);

        progressBar = findViewById(R.id.exo_progress);
        progressBar.setOnSeekBarChangeListener(componentListener);

        // Must match PROGRESS_BAR_MAX, because progressBarValue and positionValue convert with
        // that constant.
        progressBar.setMax(PROGRESS_BAR_MAX);

        // Starting GONE makes isVisible false, so every update method returns early until the
        // overlay is shown.
        setVisibility(GONE);

        initNavigation();
    }

    @Override
    public Player.EventListener getEventListener() {
        // The owner registers this with the player, so player state changes reach
        // ComponentListener.
        return componentListener;
    }

    /**
     * Builds the KeyNavigator over play then pause, so index 0 is play and index 1 is pause. The
     * buttons are also recorded in the set that the key callback checks; because it is a set,
     * adding them again leaves no duplicates.
     */
    private void initNavigation() {
        final List<View> mediaButtons = new ArrayList<>(getPlayPauseControls());
        keyNavigator = new KeyNavigator(mediaButtons);
        keyNavigator.setKeyNavigationCallback(new KeyNavigationCallback());

        playPauseControls.addAll(getPlayPauseControls());
    }

    @Override
    public void initFocus() {
        setFocusToPlayPause();
    }

    /**
     * Wraps the resource so the button draws a distinct focused state, which is needed for D-pad
     * use.
     */
    protected Drawable wrapButtonDrawable(int drawableResId) {
        return new FocusedEffectStateListDrawable(getResources().getDrawable(drawableResId));
    }

    private List<View> getPlayPauseControls() {
        return Arrays.asList(playButton, pauseButton);
    }

    /**
     * Only one of play and pause is visible at a time (see updatePlayPauseButton). Index 0 is
     * play, so when play is hidden during playback, focus goes to pause at index 1.
     */
    private void setFocusToPlayPause() {
        int focusIndex = 0;
        //to avoid issues with invisible buttons we need to find first visible
        if (keyNavigator.getFocusableViews().get(0).getVisibility() != View.VISIBLE) {
            focusIndex = 1;
        }
        keyNavigator.setFocusToView(focusIndex);
    }

    /**
     * Called from the READY state callback. Focus moves to the buttons only in full-screen size
     * formats.
     */
    protected void onVideoReady() {
        if (VideoSizeFormat.fullScreenMode(videoSizeFormat)) {
            setFocusToPlayPause();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Posted so the width change runs after the current layout pass. The bar gets 60% of the
        // view width, for example 1920 px gives 1152 px, and the flag lets the next linear update
        // apply segment visibility.
        positionView.post(() -> {
            ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
            layoutParams.width = (int) (w - w * 0.4f);
            progressBar.requestLayout();
            progressSizeUpdated = true;
        });
    }

    /**
     * Tolerates a layout without the button; then it has no drawable and no click listener.
     */
    private void setUpButton(ImageView button, int resId) {
        if (button != null) {
            button.setImageDrawable(wrapButtonDrawable(resId));
            button.setOnClickListener(componentListener);
        }
    }

    @Override
    public void setPlayPauseListener(PlaybackPlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    @Override
    public void setControlsListener(PlaybackControlsListener listener) {
        this.controlsListener = listener;
    }

    @Override
    public PlaybackControlsListener getPlaybackControlsListener() {
        return controlsListener;
    }

    /**
     * Returns the player currently being controlled by this view, or null if no player is attached.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Sets the {@link ExoPlayer} to control.
     *
     * @param player The player to control, or {@code null} to detach the current player.
     */
    @Override
    public void setPlayer(ExoPlayer player, Video video) {
        // The video and the prepared flag are reset on every call, even for the same player.
        // updateAll runs only when the player instance actually changes.
        this.video = video;
        isPlayerPrepared = false;
        if (this.player == player) {
            return;
        }

        this.player = player;
        updateAll();
    }

    @Override
    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Sets the {@link SeekDispatcher}.
     *
     * @param seekDispatcher The {@link SeekDispatcher}, or null to use
     *                       {@link #DEFAULT_SEEK_DISPATCHER}.
     */
    @Override
    public void setSeekDispatcher(SeekDispatcher seekDispatcher) {
        this.seekDispatcher = seekDispatcher == null ? DEFAULT_SEEK_DISPATCHER : seekDispatcher;
    }

    /**
     * Sets the fast forward increment in milliseconds.
     *
     * @param fastForwardMs The fast forward increment in milliseconds.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
        // Refreshes navigation as well; the new step takes effect on the next media fast-forward
        // key.
        this.fastForwardMs = fastForwardMs;
        updateNavigation();
    }

    @Override
    public void show() {
        // Captured before anything changes, so focus is reset only if visibility ends up differing
        // from this value.
        int oldVisibility = getVisibility();

        // In size format 1 the overlay never shows, and no hide timer is armed either.
        if (videoSizeFormat == 1) {
            return;
        }

        // Fades in from fully transparent over 500 ms. The view becomes VISIBLE and refreshes only
        // when the animation ends, in showWithoutAnimation.
        if (!isVisible()) {
            setAlpha(0.0f);
            animate()
                    .setDuration(500)
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            showWithoutAnimation();
                        }
                    });
        }

        // Each call restarts the auto-hide countdown, even when already visible, so repeated key
        // presses keep the overlay up.
        hideAfterTimeout();

        if (getVisibility() != oldVisibility) {
            setFocusToPlayPause();
        }
    }

    /**
     * Final step of showing: once the view is visible, the guards in the update methods pass, so
     * updateAll refreshes everything before focus goes to the button that matches the play state.
     */
    private void showWithoutAnimation() {
        if (videoSizeFormat == 1) {
            return;
        }

        setVisibility(VISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        updateAll();
        requestPlayPauseFocus();
    }

    @Override
    public void hide() {
        // Fades out only when visible. Until the 500 ms animation ends the view still counts as
        // visible, and only then is it set GONE.
        if (isVisible()) {
            setAlpha(1.0f);
            animate()
                    .setDuration(500)
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hideWithoutAnimation();
                        }
                    });
        }
    }

    /**
     * Clears hideAtMs along with the posted callbacks, so a later onAttachedToWindow schedules no
     * stale hide.
     */
    private void hideWithoutAnimation() {
        setVisibility(GONE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        hideAtMs = C.TIME_UNSET;
    }

    /**
     * Returns whether the controller is currently visible.
     */
    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void hideAfterTimeout() {
        // Removing the callback first keeps at most one hide pending. hideAtMs is recorded even
        // while detached, so onAttachedToWindow can post the remaining delay.
        removeCallbacks(hideAction);
        hideAtMs = SystemClock.uptimeMillis() + DEFAULT_SHOW_TIMEOUT_MS;
        if (isAttachedToWindow) {
            postDelayed(hideAction, DEFAULT_SHOW_TIMEOUT_MS);
        }
    }

    /**
     * Buttons, navigation state, progress and title, in that order. The first three return early
     * unless visible and attached; the title update has no such guard.
     */
    private void updateAll() {
        updatePlayPauseButton();
        updateNavigation();
        updateProgress();
        updateContentTitle();
    }

    /**
     * The title shows only for a linear video in a full-screen format whose current segment has a
     * name; every other case hides it.
     */
    private void updateContentTitle() {
        if (VideoSizeFormat.fullScreenMode(videoSizeFormat) && isLinearVideo()) {
            final CODESContentObject currentSegment = VideoSegmentsLiveData.instance().getCurrentSegment();
            if (currentSegment != null && currentSegment.getName() != null) {
                contentTitleView.setVisibility(VISIBLE);
                contentTitleView.setText(currentSegment.getName());
                return;
            }
        }

        contentTitleView.setVisibility(GONE);
    }

    /**
     * Playing here means playWhenReady is set, not that frames are moving. Only the button for the
     * opposite action is shown. If the focused button is about to disappear, focus moves on; for
     * example, when playing starts with play focused, play goes GONE and pause takes focus.
     */
    private void updatePlayPauseButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        boolean requestPlayPauseFocus = false;
        boolean playing = player != null && player.getPlayWhenReady();

        requestPlayPauseFocus |= playing && playButton.isFocused();
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        requestPlayPauseFocus |= !playing && pauseButton.isFocused();
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        if (requestPlayPauseFocus) {
            requestPlayPauseFocus();
        }
    }

    /**
     * Seekability comes from the current timeline window, with an empty timeline or no player
     * counting as not seekable, and linear videos are never seekable. A live video hides the bar
     * and duration and puts the live label in the position view.
     */
    private void updateNavigation() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        if (video == null) {
            return;
        }

        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        boolean haveNonEmptyTimeline = timeline != null && !timeline.isEmpty();
        boolean isSeekable = false;
        if (haveNonEmptyTimeline) {
            int windowIndex = player.getCurrentWindowIndex();
            timeline.getWindow(windowIndex, currentWindow);
            isSeekable = currentWindow.isSeekable;
        }

        if (isLinearVideo()) {
            isSeekable = false;
        }

        progressBar.setEnabled(isSeekable);

        if (video != null) {
            if (video.isLive()) {
                progressBar.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
                positionView.setText(R.string.live);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void updateProgress() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        String durationString;
        String positionString;
        long duration = 0;
        long position = 0;

        if (isLinearVideo()) {
            final CODESContentObject currentSegment = VideoSegmentsLiveData.instance().getCurrentSegment();

            // Runs once after a resize: the bar and both labels appear only when a current segment
            // exists.
            if (progressSizeUpdated) {
                progressBar.setVisibility(currentSegment != null ? View.VISIBLE : View.GONE);
                positionView.setVisibility(currentSegment != null ? View.VISIBLE : View.GONE);
                durationView.setVisibility(currentSegment != null ? View.VISIBLE : View.GONE);
                progressSizeUpdated = false;
            }

            // Segment times are given in seconds
            long startTime = Optional.ofNullable(currentSegment).map(CODESContentObject::getSegmentStartTime).map(seconds -> Utils.parseLongValue(seconds, 0L)).map(TimeUnit.SECONDS::toMillis).orElse(0L);
            // Like startTime, each segment field is parsed as seconds, with 0 when it cannot be
            // parsed, then converted to milliseconds; a missing segment gives 0. For example, "90"
            // becomes 90000.
            long endTime = Optional.ofNullable(currentSegment).map(CODESContentObject::getSegmentEndTime).map(seconds -> Utils.parseLongValue(seconds, 0L)).map(TimeUnit.SECONDS::toMillis).orElse(0L);
            duration = Optional.ofNullable(currentSegment).map(CODESContentObject::getSegmentDuration).map(seconds -> Utils.parseLongValue(seconds, 0L)).map(TimeUnit.SECONDS::toMillis).orElse(0L);

            positionString = TimeUtils.formatAsHoursMinutes(startTime);
            durationString = TimeUtils.formatAsHoursMinutes(endTime);
            // Position is the current wall-clock time in epoch milliseconds minus the segment
            // start.
            position = Calendar.getInstance().getTimeInMillis() - startTime;
        } else {
            // With no player the duration is TIME_UNSET, which stringForTime shows as 00:00 and
            // progressBarValue maps to 0.
            duration = player == null ? C.TIME_UNSET : player.getDuration();
            position = player == null ? 0 : player.getCurrentPosition();
            durationString = stringForTime(duration);
            positionString = stringForTime(position);
            // For live video the position view keeps the live label, because the position text
            // below is skipped for live videos.
            if (video != null && video.isLive()) {
                progressBar.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
                positionView.setText(R.string.live);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);
            }
            positionView.setVisibility(View.VISIBLE);
        }

        durationView.setText(durationString);

        // The position text is skipped while dragging (onProgressChanged writes it then), for live
        // videos and when no video is set.
        if (!dragging && video != null && !video.isLive()) {
            positionView.setText(positionString);
        }
        if (!dragging) {
            // For example, position 45000 with duration 180000 gives 250.
            progressBar.setProgress(progressBarValue(position, duration));
        }

        // The buffered amount is drawn as secondary progress and, unlike the primary progress, is
        // updated during drags too.
        long bufferedPosition = player != null ? player.getBufferedPosition() : 0;
        progressBar.setSecondaryProgress(progressBarValue(bufferedPosition, duration));
        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);
        // Schedule an update if necessary.
        scheduleUpdatingProgress(position, player);
    }

    /**
     * A video counts as linear only if its type checks as "linear" and the linear player is
     * enabled in VideoServiceLiveData.
     */
    private boolean isLinearVideo() {
        return video != null && video.checkVideoType("linear") && VideoServiceLiveData.instance().isLinearPlayerEnabled();
    }

    /**
     * Used by the seek-key callback to pause polling while the user presses keys repeatedly.
     */
    protected void stopProgressUpdates() {
        removeCallbacks(updateProgressAction);
    }

    /**
     * Posts an immediate refresh so polling resumes through updateProgress.
     */
    protected void restartProgressUpdates() {
        post(updateProgressAction);
    }

    /**
     * Focuses the button for the opposite action: play while paused, pause while playing.
     */
    private void requestPlayPauseFocus() {
        boolean playing = player != null && player.getPlayWhenReady();
        if (!playing) {
            playButton.requestFocus();
        } else {
            pauseButton.requestFocus();
        }
    }

    /**
     * Rounds to the nearest second, so 59500 ms gives 60 s and shows as "01:00". Hours appear only
     * when nonzero, so 3725000 ms shows as "1:02:05". An unset time shows as "00:00".
     */
    private String stringForTime(long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * A zero or unset duration gives 0, which avoids dividing by zero. Multiplying before dividing
     * keeps precision in the long value before the cast to int.
     */
    private int progressBarValue(long position, long duration) {
        return duration == C.TIME_UNSET || duration == 0 ? 0
                : (int) ((position * PROGRESS_BAR_MAX) / duration);
    }

    /**
     * Inverse of progressBarValue: progress 250 of a 180000 ms duration gives 45000. With no
     * player or an unset duration it gives 0.
     */
    private long positionValue(int progress) {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        return duration == C.TIME_UNSET ? 0 : (duration * progress) / PROGRESS_BAR_MAX;
    }

    @Override
    public void rewind() {
        Timber.v("On rewind action");

        seekTo(0);

        play();
        if (video != null && video.isLive() && Common.isTV()) {
            DialogUtils.showShortToast(getContext(), R.string.catch_up_to_live);
        }
    }

    /**
     * Clamps to the duration, so at 170 s of a 180 s video with a 15 s step the seek lands on 180
     * s.
     */
    private void fastForward() {
        if (fastForwardMs <= 0) {
            return;
        }
        if (player != null) {
            seekTo(Math.min(player.getCurrentPosition() + fastForwardMs,
                    player.getDuration()));
        }
    }

    /**
     * Does nothing without a player, so the two-argument overload is reached only with a player
     * set.
     */
    private void seekTo(long positionMs) {
        if (player != null) {
            seekTo(player.getCurrentWindowIndex(), positionMs);
        }
    }

    private void seekTo(int windowIndex, long positionMs) {
        // A true result means the dispatcher passed the seek on, and the player's callbacks will
        // refresh progress. A false result gets an immediate refresh instead.
        boolean dispatched = seekDispatcher.dispatchSeek(player, windowIndex, positionMs);
        if (!dispatched) {
            // The seek wasn't dispatched, then we won't know when the new position will be returned
            // to us. We should update the indication of the current position without waiting for the
            // player.
            updateProgress();
        }
    }

    /**
     * Next, previous and jump only forward to the controls listener; each does nothing when none
     * is set.
     */
    private void next() {
        Timber.v("On next action");
        if (controlsListener != null) {
            controlsListener.onActionNextVideo();
        }
    }

    private void previous() {
        Timber.v("On previous action");
        if (controlsListener != null) {
            controlsListener.onActionPreviousVideo();
        }
    }

    private void jump() {
        Timber.v("On jump action");
        if (controlsListener != null) {
            controlsListener.onActionJump();
        }
    }

    @Override
    public void pause() {
        Timber.v("On Pause action");
        if (player != null) {
            player.setPlayWhenReady(false);
        }

        if (playPauseListener != null) {
            playPauseListener.onActionPause();
        }

        if (controlsListener != null) {
            controlsListener.onActionPause();
        }

        keyNavigator.setFocusToView(playButton);
    }

    @Override
    public void play() {
        Timber.v("On Play action");
        if (player != null) {
            player.setPlayWhenReady(true);
        }

        if (playPauseListener != null) {
            playPauseListener.onActionPlay();
        }

        if (controlsListener != null) {
            controlsListener.onActionPlay();
        }

        keyNavigator.setFocusToView(pauseButton);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        if (hideAtMs != C.TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        }
        // Now that the view is attached, the update guards pass if it is also visible.
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels both callbacks while detached; hideAtMs is kept so the hide can be restored on
        // reattach.
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
        if (handled) {
            show();
        }
        return handled;
    }

    @Override
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Returning false with no player or an unhandled key lets dispatchKeyEvent fall back to
        // normal handling.
        if (this.player == null || !isHandledMediaKey(keyCode)) {
            return false;
        }
        // Actions fire only on key down, but the matching key up is still consumed and also shows
        // the overlay.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    fastForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    rewind();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Unlike play() and pause(), these keys change playWhenReady directly, without
                    // calling the listeners or moving focus.
                    this.player.setPlayWhenReady(!this.player.getPlayWhenReady());
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    this.player.setPlayWhenReady(true);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    this.player.setPlayWhenReady(false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    previous();
                    break;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                return false;
            }
        }
        show();
        return true;
    }

    @Override
    public boolean isPlayerPrepared() {
        return isPlayerPrepared;
    }

    @Override
    public void updateSizeFormat(int videoSizeFormat) {
        this.videoSizeFormat = videoSizeFormat;
    }

    @Override
    public boolean attemptToChangeAspect(boolean triggeredByUser) {
        return false;
    }

    @Override
    public void setAspectListener(PlaybackAspectListener listener) {

    }

    @Override
    public void setResetOrientationListener(PlaybackResetOrientationListener listener) {

    }

    /**
     * Captions count as available when any text group exists, but audio counts only when there is
     * more than one group, so there is a real choice. With both, a dialog asks which to change;
     * with just one kind, its chooser opens directly.
     */
    public void selectClosedCaptionsAndAudio() {
        if (player == null || controlsListener == null) {
            return;
        }

        DefaultTrackSelector trackSelector = controlsListener.getTrackSelector();
        if (trackSelector == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            return;
        }

        boolean hasCaptions = mappedTrackInfo.getTrackGroups(TRACK_TEXT).length > 0;
        boolean hasAudio = mappedTrackInfo.getTrackGroups(TRACK_AUDIO).length > 1;

        if (hasCaptions && hasAudio) {
            List<ChoiceItem<String>> options = new LinkedList<>();
            options.add(new StringChoiceItem(getContext().getString(R.string.closed_captions), "captions"));
            options.add(new StringChoiceItem(getContext().getString(R.string.audio), "audio"));
            options.add(new StringChoiceItem(getContext().getString(R.string.cancel), "cancel"));

            DialogUtils.showChoiceDialog(getContext(), options, item -> {
                // A null item, or any value other than the two handled ones (including cancel),
                // does nothing.
                if (item == null || item.getValue() == null) {
                    return;
                }

                switch (item.getValue()) {
                    case "captions":
                        selectClosedCaptions();
                        break;
                    case "audio":
                        selectAudioTrack();
                        break;
                    default:
                        // Cancel: nothing to do
                }
            });
        } else if (hasCaptions) {
            selectClosedCaptions();
        } else if (hasAudio) {
            selectAudioTrack();
        }
    }

    protected void selectClosedCaptions() {
        if (player == null || controlsListener == null) {
            return;
        }

        // Requires a video. The check for a non-empty caption list is skipped for linear and live
        // videos.
        if (video == null || (video.getCaptions().size() <= 0 && !isLinearVideo() && !isLiveVideo(video))) {
            return;
        }

        DefaultTrackSelector trackSelector = controlsListener.getTrackSelector();
        if (trackSelector == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            return;
        }

        // The list starts with a disable entry. Each text group adds its first format's language
        // code, labelled with the language name. Groups with no language are skipped, and repeated
        // languages are not merged here.
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(TRACK_TEXT);
        List<ChoiceItem<String>> options = new ArrayList<>();
        options.add(new StringChoiceItem(getContext().getString(R.string.disable_closed_captions), "disable"));


        for (int trackIndex = 0; trackIndex < trackGroups.length; trackIndex++) {
            TrackGroup trackGroup = trackGroups.get(trackIndex);
            if (trackGroup == null || trackGroup.getFormat(0) == null) {
                continue;
            }

            Format format = trackGroup.getFormat(0);

            if (format.language != null) {
                options.add(new StringChoiceItem(StringUtils.getLanguageName(format.language), format.language));
            }
        }

        // If only the disable entry is left, no dialog is shown.
        if (options.size() < 2) { // no selectable options left
            return;
        }

        // The chosen value, either "disable" or a language code, is passed to the controls
        // listener.
        DialogUtils.showChoiceDialog(getContext(), options, item -> {
            controlsListener.onClosedCaptionsChanged(item.getValue());
        });
    }

    protected void selectAudioTrack() {
        if (player == null || controlsListener == null) {
            return;
        }

        if (video == null) {
            return;
        }

        DefaultTrackSelector trackSelector = controlsListener.getTrackSelector();
        if (trackSelector == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            return;
        }

        // Builds one option per distinct language of each group's first format, so two "en" groups
        // give one entry. Groups with no language are skipped.
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(TRACK_AUDIO);
        List<ChoiceItem<String>> options = new ArrayList<>();
        final List<String> selectedAudioTrackLanguages = new ArrayList<>();

        for (int trackIndex = 0; trackIndex < trackGroups.length; trackIndex++) {
            final TrackGroup trackGroup = trackGroups.get(trackIndex);
            if (trackGroup == null || trackGroup.getFormat(0) == null) {
                continue;
            }

            final Format format = trackGroup.getFormat(0);
            if (!selectedAudioTrackLanguages.contains(format.language) && format.language != null) {
                options.add(new StringChoiceItem(StringUtils.getLanguageName(format.language), format.language));
                selectedAudioTrackLanguages.add(format.language);
            }
        }

        // If no language is found, no dialog is shown.
        if (options.size() == 0) { // no selectable options left
            return;
        }

        controlsListener.getListenerContext();
        DialogUtils.showChoiceDialog(getContext(), options, item -> controlsListener.onAudioTrackChanged(item.getValue()));
    }

    /**
     * Converts the bar's progress to milliseconds, seeks, re-arms the hide timer and resumes
     * playback, which also focuses pause.
     */
    protected void jumpToSeekbarProgress(SeekBar seekBar) {
        if (player != null) {
            long position = positionValue(seekBar.getProgress());
            seekTo(position);
        }
        hideAfterTimeout();
        play();
    }

    private final class ComponentListener implements Player.EventListener, SeekBar.OnSeekBarChangeListener,
            View.OnClickListener {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            removeCallbacks(hideAction);
            dragging = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only changes made by the user update the text, and never for live video. The text
            // previews the target time from the player's duration.
            if (fromUser && (video != null && !video.isLive())) {
                positionView.setText(stringForTime(positionValue(progress)));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Clearing the flag before the seek lets the refresh that the seek triggers move the
            // bar again.
            dragging = false;
            jumpToSeekbarProgress(seekBar);
        }

        // Player.EventListener implementation.

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing.
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            updatePlayPauseButton();
            updateProgress();

            if (controlsListener != null) {
                if (playbackState == ExoPlayer.STATE_READY) {
                    isPlayerPrepared = true;
                    controlsListener.onActionVideoReady();
                    onVideoReady();
                }

                if (playbackState == Player.STATE_ENDED) {
                    isPlayerPrepared = false;
                    controlsListener.onActionVideoComplete();
                }
            }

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
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // Do nothing.
        }

        @Override
        public void onSeekProcessed() {
            // Do nothing.
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Do nothing.
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Logs only the error type, then forwards the error.
            Timber.w("onPlayerError %s", error.type);

            if (controlsListener != null) {
                controlsListener.onActionError(error);
            }
        }

        @Override
        public void onClick(View view) {
            if (player != null) {
                if (view == playButton) {
                    AnalyticsManager.logEvent(R.string.event_video_play_pressed);
                    play();
                } else if (view == pauseButton) {
                    AnalyticsManager.logEvent(R.string.event_video_pause_pressed);
                    pause();
                }
            }
            hideAfterTimeout();
        }
    }

    private static boolean isLiveVideo(Video video) {
        return video != null && video.isLive();
    }

    /**
     * Media keys handled by dispatchMediaKeyEvent; every other key code falls back to normal
     * dispatch.
     */
    private static boolean isHandledMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    private int nextVisibleItemPosition(int position) {
        // Scans forward from position + 1 and stops at the first visible view. It returns a value
        // of at least the list size when no later view is visible; for example, starting from 1
        // with three views, it checks index 2.
        while (++position < keyNavigator.getFocusableViews().size() && keyNavigator.getFocusableViews().get(position).getVisibility() != View.VISIBLE) {
        }
        return position;
    }

    /**
     * Maps remote navigation keys for the overlay. Every handler consumes its key except
     * onActionMenu, which may return false.
     */
    private class KeyNavigationCallback extends DefaultKeyNavigationCallback {

        /**
         * Quiet period in milliseconds after the last seek key before polling and auto-hide
         * resume.
         */
        private static final int SEEK_REACTION_DELAY = 1500;

        /**
         * Wall-clock time of the latest seek key, read by checkSeekProcess.
         */
        private long lastSeekTimestamp;

        @Override
        public boolean onNavigationDown(View view) {
            // From play or pause, down moves focus to the first visible view after both buttons;
            // from anywhere else focus stays put.
            if (playPauseControls.contains(view)) {
                keyNavigator.setFocusToView(nextVisibleItemPosition(playPauseControls.size() - 1));
            }
            return true;
        }

        @Override
        public boolean onNavigationLeft(View view) {
            if (isLinearVideo()) {
                previous();
            } else if (video != null && video.isLive()) {
                rewind();
            } else if (playPauseControls.contains(view)) {
                scheduleSeekCheck();
                seekLeft();
            } else if (keyNavigator.getFocusIndex() > playPauseControls.size()) {
                keyNavigator.switchToPreviousFocusableView();
            }
            return true;
        }

        @Override
        public boolean onCaptionsPressed(View v) {
            selectClosedCaptionsAndAudio();
            return true;
        }

        @Override
        public boolean onActionMenu(final View view) {
            String partner = App.graph().configurationManager().getConfig()
                    .getNetwork().getPartner();
            boolean shouldEnable = partner != null && partner.equalsIgnoreCase("amazon");

            if (shouldEnable) {
                selectClosedCaptionsAndAudio();
                return true;
            }

            return false;
        }

        @Override
        public boolean onAudioTrackPressed(View v) {
            selectAudioTrack();
            return true;
        }

        @Override
        public boolean onNavigationRight(View view) {
            if (isLinearVideo()) {
                next();
            } else if (video != null && video.isLive()) {
                catchUpToLive();
            } else if (playPauseControls.contains(view)) {
                scheduleSeekCheck();
                seekRight();
            } else if (keyNavigator.getFocusIndex() != keyNavigator.getFocusableViews().size() - 1) {
                keyNavigator.switchToNextFocusableView();
            }
            return true;
        }

        @Override
        public boolean onNavigationUp(View view) {
            return true;
        }

        /**
         * Held as a single instance so removeCallbacks can find and cancel the pending check.
         */
        private final Runnable checkSeekProcessAction = this::checkSeekProcess;

        /**
         * Pauses progress polling, stamps the time and replaces any pending check with one due
         * 1500 ms later, so rapid presses keep pushing it back.
         */
        private void scheduleSeekCheck() {
            stopProgressUpdates();
            lastSeekTimestamp = System.currentTimeMillis();
            removeCallbacks(checkSeekProcessAction);
            postDelayed(checkSeekProcessAction, SEEK_REACTION_DELAY);
        }
        /**
         * Runs SEEK_REACTION_DELAY after the last left/right seek key. If another key came in
         * within that window, the check is pushed back again. Only after 1500 ms with no new key
         * is the hide timer restarted and progress polling resumed.
         */
        private void checkSeekProcess() {
            // Measured with wall-clock time, the same clock used for lastSeekTimestamp.
            long delay = System.currentTimeMillis() - lastSeekTimestamp;
            if (delay < SEEK_REACTION_DELAY) {
                scheduleSeekCheck();
            } else {
                removeCallbacks(checkSeekProcessAction);
                hideAfterTimeout();
                restartProgressUpdates();
            }
        }
    }

    public void catchUpToLive() {
        // Acts only for live video with a player, seeking to the window's default position.
        Timber.v("On Live action");

        if (video != null && video.isLive()) {
            if (player != null) {
                player.seekToDefaultPosition();
            }
        }
    }

    private void seekRight() {
        // Uses the fixed DEFAULT_FAST_FORWARD_MS step. It skips the seek when the target reaches
        // or passes the end, or when the duration is unknown, since TIME_UNSET is negative. For
        // example, 170 s of 180 s gives 185 s, and no seek happens.
        Timber.i("seek right");

        long currentPosition = player == null ? 0 : player.getCurrentPosition();
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        currentPosition += TvPlaybackControlView.DEFAULT_FAST_FORWARD_MS;

        if (currentPosition < duration && duration > 0) {
            seekTo(currentPosition);
        }
    }

    /**
     * Shifts the bar by i steps, clamped to 0 through max; for example, 995 + 10 gives 1000.
     */
    private void updateProgress(int i) {
        int progress = progressBar.getProgress() + i;
        if (progress < 0) {
            progress = 0;
        } else if (progress > progressBar.getMax()) {
            progress = progressBar.getMax();
        }

        progressBar.setProgress(progress);
    }

    private void seekLeft() {
        // The target must stay strictly above 0 and the duration must be known. For example, at 10
        // s the target would be -5 s, so no seek happens instead of landing on 0.
        Timber.i("seek left");

        long currentPosition = player == null ? 0 : player.getCurrentPosition();
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        currentPosition -= TvPlaybackControlView.DEFAULT_FAST_FORWARD_MS;

        if (currentPosition > 0 && duration > 0) {
            seekTo(currentPosition);
        }
    }
}
