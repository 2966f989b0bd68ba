/*
 * Hosts the on-screen controls for an ExoPlayer: it inflates a layout of buttons, a seek bar and
 * time labels, wires them to one ComponentListener, and turns taps, seek-bar drags and media keys
 * into player calls or callbacks on the registered listeners. The same ComponentListener receives
 * player events, which refresh the play/pause icons, navigation buttons and progress text and bar.
 * Most button visibility is recomputed from feature flags read once at construction, the current
 * Video and videoSizeFormat, which updateSizeFormat changes. Showing and hiding fade over 500 ms,
 * and an auto-hide is rescheduled 5 seconds after each interaction. The play/pause, navigation and
 * progress refreshes do nothing while the view is hidden or detached.
 */
package com.prinorix.playback.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.event.ConnectivityTypeChangedEvent;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.playback.VideoSizeFormat;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.ChoiceItem;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.StringChoiceItem;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;
import com.prinorix.web.RequestHelper;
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
import java.util.Calendar;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

import static com.prinorix.app.App.graph;
import static com.prinorix.utils.CODESViewUtils.applyPressedEffect;
import static com.prinorix.utils.TimeUtils.formatAsHoursMinutes;
import static com.prinorix.utils.Utils.applyFont;

/**
 * A view for controlling {@link ExoPlayer} instances.
 */
@SuppressWarnings({"unused", "UnusedReturnValue", "SameParameterValue"})
public class PlaybackControlView extends AbstractPlaybackControl {

    // Starting value of fastForwardMs, used only by the media fast-forward key (15,000 ms = 15 s).
    public static final int DEFAULT_FAST_FORWARD_MS = 15_000;
    // Auto-hide delay used by hideAfterTimeout, both for the posted callback and for the recorded
    // hideAtMs deadline.
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5_000;

    // The seek bar runs from 0 to 1000; progressBarValue and positionValue scale between
    // milliseconds and this range.
    private static final int PROGRESS_BAR_MAX = 1000;
    // Step for the two 15-second buttons; the back button passes it negated to seekForward.
    public static final long SEEK_STEP = TimeUnit.SECONDS.toMillis(15);
    // Renderer indexes passed to MappedTrackInfo.getTrackGroups to read the audio and text track
    // groups.
    private static final int TRACK_AUDIO = 1;
    private static final int TRACK_TEXT = 2;

    // Read once in the constructor from the theme and constants, each defaulting to false when the
    // configuration is absent; being final, later configuration changes are not picked up by this
    // instance.
    private final boolean videoSmallBackButtonEnabled;
    private final boolean jumpEnabled;
    private final boolean favoritesEnabled;
    private final boolean videoRotationEnabled;
    private final boolean disableFeatureNextPrevious;

    // Zero or a negative value turns fast-forward off, because fastForward returns early.
    private int fastForwardMs;

    // Scratch window filled by Timeline.getWindow in updateNavigation and reused on each call
    // rather than allocated each time.
    private final Timeline.Window currentWindow;
    // Shared buffer for stringForTime, which clears it before every format so earlier output does
    // not accumulate in the result.
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    // One object serves as click listener, seek-bar listener and player event listener;
    // getEventListener hands it out so the owner can register it with the player.
    private final ComponentListener componentListener;

    // Never null: setSeekDispatcher falls back to DEFAULT_SEEK_DISPATCHER when given null.
    private SeekDispatcher seekDispatcher;

    protected final View closedCaptionsButton;
    protected final ImageView jumpButton;
    protected final ImageView rewindButton;
    protected final ImageView playButton;
    protected final ImageView pauseButton;
    protected final ImageView forwardButton;
    protected final ImageView backwardButton;
    protected final ImageView aspectButton;
    protected final ImageView resetOrientationButton;
    protected final CheckBox favoriteButton;
    protected final ImageView minimizeButton;
    protected final ImageView zoomButton;
    // Not final because updateSmallExitButton looks it up again on every size format change.
    protected View smallExitButton;

    // These two are wired with lambdas in initSeekButton rather than to componentListener, so
    // tapping them does not reschedule the auto-hide.
    private final ImageView seekBack15Button;
    private final ImageView seekForward15Button;

    private final TextView contentTitleView;
    private final TextView durationView;
    private final TextView positionView;

    protected final SeekBar progressBar;

    // True between the start and stop of a seek-bar touch; while set, updateProgress leaves the
    // position text and primary progress alone so the thumb is not pulled back under the finger.
    private boolean dragging;
    private ExoPlayer player;
    // All listeners below are optional; every call site checks them for null first.
    private VisibilityListener visibilityListener;
    private PlaybackControlsListener controlsListener;
    private PlaybackResetOrientationListener resetOrientationListener;
    private PlaybackAspectListener aspectListener;
    private PlaybackPlayPauseListener playPauseListener;

    // Gates the refresh methods and the posting of hideAction; toggled by onAttachedToWindow and
    // onDetachedFromWindow.
    private boolean isAttachedToWindow;
    // Uptime deadline for auto-hide, or C.TIME_UNSET when none. Example: hideAfterTimeout at
    // uptime 10,000 while detached records 15,000; attaching at 12,000 posts the hide after 3,000
    // ms, attaching at 16,000 hides at once.
    private long hideAtMs;

    // Set after onSizeChanged resizes the seek bar; the linear branch of updateProgress uses it to
    // recheck the bar's visibility once, then clears it.
    private boolean progressSizeUpdated = false;
    private Video video;
    // Set true on STATE_READY and false on STATE_ENDED (only while a controlsListener is set), and
    // cleared on every setPlayer call, even with the same player.
    private boolean isPlayerPrepared;
    // Starts at 2 and is replaced by updateSizeFormat; value 1 makes show do nothing and hides the
    // controls at once, while 0 and 2 pick the zoom icon and 0 allows the minimize button.
    private int videoSizeFormat = 2;

    // Field initializers run before the constructor body, so the flag reads there already see
    // these values.
    Optional<Theme> theme = ConfigurationManager.getTheme();
    Optional<Constants> constants = ConfigurationManager.getConstants();

    // A single Runnable instance, so removeCallbacks matches the one passed to postDelayed.
    private final Runnable hideAction = this::hide;

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Order matters: flags are read first, the layout is inflated before any findViewById, and the
    // view ends GONE so the first show() takes the fade-in path. Every id looked up here must
    // exist in the layout from getLayoutId, since only setUpButton tolerates a missing view.
    public PlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoSmallBackButtonEnabled = theme.map(Theme::isVideoSmallBackButtonEnabled).orElse(false);
        jumpEnabled = constants.map(Constants::isJumpEnabled).orElse(false);
        favoritesEnabled = constants.map(Constants::isFavoritesEnabled).orElse(false);
        videoRotationEnabled = constants.map(Constants::videoRotationEnabled).orElse(false);
        disableFeatureNextPrevious = theme.map(Theme::isDisableFeatureNextPrevious).orElse(false);
        fastForwardMs = DEFAULT_FAST_FORWARD_MS;
        currentWindow = new Timeline.Window();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        componentListener = new ComponentListener();
        seekDispatcher = DEFAULT_SEEK_DISPATCHER;

        // Inflating with this as root attaches the layout's children directly to this view.
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        // Lets child buttons take focus before this container, which matters for D-pad navigation.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // Runs with the initial videoSizeFormat of 2 and the theme flag just read.
        updateSmallExitButton();

        aspectButton = findViewById(R.id.button_aspect_change);
        closedCaptionsButton = findViewById(R.id.button_closed_captions);
        jumpButton = findViewById(R.id.button_jump);
        setUpButton(jumpButton, R.drawable.jump_icon);

        resetOrientationButton = findViewById(R.id.button_reset_orientation);
        setUpButton(resetOrientationButton, R.drawable.gyro);
        backwardButton = findViewById(R.id.button_backward);
        setUpButton(backwardButton, R.drawable.previous_button);
        rewindButton = findViewById(R.id.button_rewind);
        setUpButton(rewindButton, R.drawable.rewind_button);
        playButton = findViewById(R.id.button_play);
        setUpButton(playButton, R.drawable.play_button);
        pauseButton = findViewById(R.id.button_pause);
        setUpButton(pauseButton, R.drawable.pause_button);
        forwardButton = findViewById(R.id.button_forward);
        setUpButton(forwardButton, R.drawable.next_button);
        // The favorite checkbox gets its listener later, from updateFavoritesButton.
        favoriteButton = findViewById(R.id.checkFaveBtn);
        minimizeButton = findViewById(R.id.minimizeButton);
        setUpButton(minimizeButton, R.drawable.video_minimize_button);
        zoomButton = findViewById(R.id.button_zoom);
        // The zoom icon and visibility are chosen by updateZoomButton from the rotation flags and
        // videoSizeFormat.
        zoomButton.setOnClickListener(componentListener);
        updateZoomButton();
        seekBack15Button = findViewById(R.id.button_seek_back_15);
        seekForward15Button = findViewById(R.id.button_seek_forward_15);

        initSeekButton(seekBack15Button, false);
        initSeekButton(seekForward15Button, true);

        contentTitleView = findViewById(R.id.view_content_title);
        applyFont(contentTitleView, graph().fontManager().getSecondaryFont(), -1);

        durationView = findViewById(R.id.exo_duration);
        positionView = findViewById(R.id.exo_position);
        // Tapping the position label calls catchUpToLive, which only acts for live video.
        positionView.setOnClickListener(componentListener);
        progressBar = findViewById(R.id.exo_progress);
        progressBar.setOnSeekBarChangeListener(componentListener);
        progressBar.setMax(PROGRESS_BAR_MAX);

        aspectButton.setOnClickListener(componentListener);
        applyPressedEffect(aspectButton);

        closedCaptionsButton.setOnClickListener(componentListener);
        applyPressedEffect(closedCaptionsButton);
        resetOrientationButton.setOnClickListener(componentListener);
        applyPressedEffect(resetOrientationButton);

        // Starting GONE makes isVisible false, so the first show() fades the controls in.
        setVisibility(GONE);
    }

    // The lambda captures isForward, so the forward button seeks +15,000 ms and the back button
    // -15,000 ms from the current position.
    private void initSeekButton(ImageView seekButton, boolean isForward) {
        seekButton.setImageResource(isForward ? R.drawable.video_forward_15 : R.drawable.video_back_15);
        seekButton.setOnClickListener(v -> seekForward(isForward ? SEEK_STEP : -SEEK_STEP));
        applyPressedEffect(seekButton);
    }

    @Override
    public Player.EventListener getEventListener() {
        return componentListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        progressBar.post(() -> {
            progressBar.getLayoutParams().width = (int) (0.6f * w);
            progressBar.requestLayout();
            progressSizeUpdated = true;
        });
    }

    // Shows the small exit button only when the theme enables it and
    // VideoSizeFormat.fullScreenMode accepts the current format; the click listener and pressed
    // effect are applied again each time it is shown.
    private void updateSmallExitButton() {
        smallExitButton = findViewById(R.id.button_exit_small);

        if (videoSmallBackButtonEnabled && VideoSizeFormat.fullScreenMode(videoSizeFormat)) {
            smallExitButton.setVisibility(VISIBLE);
            smallExitButton.setOnClickListener(componentListener);
            applyPressedEffect(smallExitButton);
        } else {
            smallExitButton.setVisibility(GONE);
        }
    }

    // Null buttons are skipped, so a layout without that id still constructs here.
    private void setUpButton(ImageView button, int resId) {
        if (button != null) {
            button.setImageResource(resId);
            button.setOnClickListener(componentListener);
            applyPressedEffect(button);
        }
    }

    @Override
    public void setPlayPauseListener(PlaybackPlayPauseListener playPauseListener) {
        this.playPauseListener = playPauseListener;
    }

    @Override
    public void setAspectListener(PlaybackAspectListener aspectListener) {
        this.aspectListener = aspectListener;
    }

    @Override
    public void setResetOrientationListener(PlaybackResetOrientationListener resetOrientationListener) {
        this.resetOrientationListener = resetOrientationListener;
    }

    @Override
    public void setControlsListener(PlaybackControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    @Override
    public PlaybackControlsListener getPlaybackControlsListener() {
        return controlsListener;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public void setPlayer(ExoPlayer player, Video video) {
        this.video = video;
        isPlayerPrepared = false;

        if (this.player == player) {
            return;
        }

        this.player = player;
        updateAll();
    }

    // Hook run after onActionVideoReady when the player reaches STATE_READY; empty here.
    protected void onVideoReady() {
    }

    @Override
    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    @Override
    public void setSeekDispatcher(SeekDispatcher seekDispatcher) {
        this.seekDispatcher = seekDispatcher == null ? DEFAULT_SEEK_DISPATCHER : seekDispatcher;
    }

    // Takes effect on the next fast-forward key press.
    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
        updateNavigation();
    }

    @Override
    public void show() {
        if (videoSizeFormat == 1) {
            return;
        }

        if (!isVisible()) {
            setAlpha(0);
            animate().setDuration(500).alpha(1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showWithoutAnimation();
                }
            });
        }

        hideAfterTimeout();
    }

    // Rechecks format 1 because updateSizeFormat may have run during the 500 ms animation; once
    // VISIBLE, updateAll passes its visibility guards.
    private void showWithoutAnimation() {
        if (videoSizeFormat == 1) {
            return;
        }

        setVisibility(VISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        updateAll();
    }

    @Override
    public void hide() {
        if (isVisible()) {
            setAlpha(1);
            animate().setDuration(500).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hideWithoutAnimation();
                }
            });
        }
    }

    // Stops progress polling and any pending hide, and clears hideAtMs so a later attach does not
    // post another hide.
    private void hideWithoutAnimation() {
        setVisibility(GONE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        hideAtMs = C.TIME_UNSET;
    }

    @Override
    public boolean isVisible() {
        // INVISIBLE counts as hidden here, just like GONE.
        return getVisibility() == VISIBLE;
    }

    @Override
    public void hideAfterTimeout() {
        removeCallbacks(hideAction);
        hideAtMs = SystemClock.uptimeMillis() + DEFAULT_SHOW_TIMEOUT_MS;
        if (isAttachedToWindow) {
            postDelayed(hideAction, DEFAULT_SHOW_TIMEOUT_MS);
        }
    }

    // Refreshes every dynamic part; three of these return early while the view is hidden or
    // detached.
    private void updateAll() {
        updatePlayPauseButton();
        updateNavigation();
        updateProgress();
        updateContentTitle();
        updateSeekButtons();
    }

    // The 15-second buttons show only for video that is neither linear nor live.
    private void updateSeekButtons() {
        int visibility = !isLinearVideo() && !isLiveVideo(video) ? VISIBLE : GONE;
        seekBack15Button.setVisibility(visibility);
        seekForward15Button.setVisibility(visibility);
    }

    // The title shows only in full-screen linear playback when the current segment has a non-null
    // name; every other case falls through to GONE.
    private void updateContentTitle() {
        if (VideoSizeFormat.fullScreenMode(videoSizeFormat) && isLinearVideo()) {
            CODESContentObject currentSegment = VideoSegmentsLiveData.instance().getCurrentSegment();
            if (currentSegment != null) {
                String name = currentSegment.getName();
                if (name != null) {
                    contentTitleView.setVisibility(VISIBLE);
                    contentTitleView.setText(name);
                    return;
                }
            }
        }

        contentTitleView.setVisibility(GONE);
    }

    // Exactly one of play and pause is shown; a null player counts as not playing, and the choice
    // follows playWhenReady, so a buffering player with playWhenReady true shows pause.
    private void updatePlayPauseButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        boolean playing = player != null && player.getPlayWhenReady();

        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    // Needs a video as well as visibility and attachment. The seek bar is enabled only when the
    // current window is seekable and the video is not linear; a null player or empty timeline
    // leaves it disabled.
    private void updateNavigation() {
        if (!isVisible() || !isAttachedToWindow || video == null) {
            return;
        }

        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        boolean notEmpty = timeline != null && !timeline.isEmpty();
        boolean isSeekable = false;

        if (notEmpty) {
            timeline.getWindow(player.getCurrentWindowIndex(), currentWindow);
            isSeekable = currentWindow.isSeekable;
        }

        isSeekable = isLinearVideo() ? false : isSeekable;
        progressBar.setEnabled(isSeekable);
        // The reset-orientation button exists only for 360 video.
        resetOrientationButton.setVisibility(video.is360Video() ? View.VISIBLE : View.GONE);
        updateAspectButtonState();
        updateClosedCaptionsButtonState();

        // Jump shows only when enabled by configuration, in full screen, and for network,
        // non-linear, non-association content that is neither a clip nor a trailer.
        boolean jumpVisibility = jumpEnabled
                && VideoSizeFormat.fullScreenMode(videoSizeFormat)
                && !isStoredVideo(video)
                && !isLinearVideo()
                && !isAssociation()
                && !isClipOrTrailer();

        jumpButton.setVisibility(jumpVisibility ? View.VISIBLE : View.GONE);

        updateForwardBackwardButtons();
        updateFavoritesButton();
        if (video != null) {
            rewindButton.setVisibility(isLinearVideo() ? View.GONE : View.VISIBLE);

            // Live video hides the bar and duration and puts the live label in the position view;
            // both branches leave rewind enabled at full opacity.
            if (video.isLive()) {
                progressBar.setVisibility(GONE);
                durationView.setVisibility(GONE);
                rewindButton.setEnabled(true);
                rewindButton.setAlpha(1f);
                positionView.setText(R.string.live);
            } else {
                rewindButton.setAlpha(1f);
                rewindButton.setEnabled(true);
            }
        }
    }

    // False when there is no video.
    private boolean isClipOrTrailer() {
        return Optional.ofNullable(video)
                .map(video -> video.checkVideoType("clip") || video.checkVideoType("trailer"))
                .orElse(false);
    }

    private boolean isAssociation() {
        return video != null && video.isAssociation();
    }

    // When enabled but the video, graph or local content manager is missing, visibility is left as
    // it was. Otherwise the checked state comes from the video and the change listener is
    // replaced, so at most one listener is attached.
    private void updateFavoritesButton() {
        if (isFavoritesButtonEnabled()) {
            if (video != null && graph() != null && graph().localContentManager() != null) {
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.setChecked(video.isFavorite());

                favoriteButton.setOnCheckedChangeListener((button, isChecked) -> {

                    // Without a token the check is reverted and a toast is shown; no favorite is
                    // added or removed, and the unchecked pass that this fires returns at once.
                    if (TextUtils.isEmpty(App.getInstance().getToken())) {
                        if (!isChecked) {
                            return;
                        }
                        AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                        button.setChecked(false);
                        DialogUtils.showShortToast(getContext(), R.string.favorite_mark_description);

                    } else if (button.isChecked()) {
                        // With a token, the new checked state decides: checked adds the whole
                        // Video, unchecked deletes it by its primary id.
                        AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                        graph().localContentManager().addFavorite(video);

                    } else {
                        AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                        graph().localContentManager().deleteFavorite(video.getPrimaryId());
                    }
                });

                applyPressedEffect(favoriteButton);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
        }
    }

    // Visible only in format 0 for non-linear video; called only from updateSizeFormat, so the
    // layout's own visibility holds until the first format change.
    private void updateMinimizeButton() {
        if (videoSizeFormat == 0 && !isLinearVideo()) {
            CODESViewUtils.setVisibility(minimizeButton, VISIBLE);

        } else {
            CODESViewUtils.setVisibility(minimizeButton, GONE);
        }
    }

    // Shown when either the debug switch or the configured rotation flag is on; format 0 and
    // format 2 pick their icons, and format 1 keeps whichever icon was set last.
    private void updateZoomButton() {
        if (!Common.DEBUG_VIDEO_ROTATION && !videoRotationEnabled) {
            CODESViewUtils.setVisibility(zoomButton, GONE);

        } else {
            CODESViewUtils.setVisibility(zoomButton, VISIBLE);

            if (videoSizeFormat == 0) {
                zoomButton.setImageResource(R.drawable.video_expand_button);
            } else if (videoSizeFormat == 2) {
                zoomButton.setImageResource(R.drawable.video_contract_button);
            }

            applyPressedEffect(zoomButton);
        }
    }

    // The first matching rule hides both buttons; they stay visible only when none match. Example:
    // a network episode in full screen shows them, while a clip or any non-full-screen format
    // hides them.
    private void updateForwardBackwardButtons() {
        boolean visible = true;
        if (disableFeatureNextPrevious && video != null && !video.checkVideoType("episode")) {
            visible = false;
        } else if (isLinearVideo() && VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled()) {
            visible = false;
        } else if (isAssociation()) {
            visible = false;
        } else if (isStoredVideo(video)) {
            visible = false;
        } else if (!VideoSizeFormat.fullScreenMode(videoSizeFormat)) {
            visible = false;
        } else if (isClipOrTrailer()) {
            visible = false;
        }

        forwardButton.setVisibility(visible ? VISIBLE : GONE);
        backwardButton.setVisibility(visible ? VISIBLE : GONE);
    }

    // Only non-360 video in full screen shows the aspect button; its icon mirrors resizeMode, with
    // 2 using the min icon and any other value the max icon.
    protected void updateAspectButtonState() {
        boolean visibility = video != null && !video.is360Video() && VideoSizeFormat.fullScreenMode(videoSizeFormat);
        aspectButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        aspectButton.setEnabled(visibility);

        if (visibility) {
            if (resizeMode == 2) {
                aspectButton.setImageResource(R.drawable.button_background_width_min);
            } else {
                aspectButton.setImageResource(R.drawable.button_background_width_max);
            }
        }
    }

    // False whenever no controlsListener is set.
    public boolean hasClosedCaptions() {
        return controlsListener != null && controlsListener.getHasClosedCaptions();
    }

    // Hidden as INVISIBLE with width 0, so it takes no horizontal space; shown at 30 dp converted
    // to pixels. The cast requires the button's parent to be a RelativeLayout.
    protected void updateClosedCaptionsButtonState() {
        boolean visibility = hasClosedCaptions();
        closedCaptionsButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closedCaptionsButton.getLayoutParams();
        if (visibility) {
            layoutParams.width = Utils.convertDpToPixels(30);
        } else {
            layoutParams.width = 0;
        }
        closedCaptionsButton.setLayoutParams(layoutParams);
        closedCaptionsButton.setEnabled(visibility);
    }

    @Override
    protected void updateProgress() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        long duration;
        long position;
        String positionText;
        String durationText;

        if (isLinearVideo()) {
            CODESContentObject currentSegment = VideoSegmentsLiveData.instance().getCurrentSegment();

            // Visibility is rechecked only after a resize: a segment shows the bar and duration,
            // no segment hides them.
            if (progressSizeUpdated) {
                int visibility = progressBar.getVisibility();
                int newVisibility = currentSegment != null ? VISIBLE : GONE;
                if (visibility != newVisibility) {
                    updateProgressVisibility(newVisibility);
                }
                progressSizeUpdated = false;
            }

            long segmentStartTimeOffset = Optional.ofNullable(currentSegment)
                    .map(CODESContentObject::getSegmentStartTime)
                    .map(segmentStartTime -> Utils.parseLongValue(segmentStartTime, 0))
                    .map(TimeUnit.SECONDS::toMillis)
                    .orElse(0L);

            long segmentEndTimeOffset = Optional.ofNullable(currentSegment)
                    .map(CODESContentObject::getSegmentEndTime)
                    .map(segmentEndTime -> Utils.parseLongValue(segmentEndTime, 0))
                    .map(TimeUnit.SECONDS::toMillis)
                    .orElse(0L);

            duration = Optional.ofNullable(currentSegment).map(CODESContentObject::getSegmentDuration)
                    .map(segmentDuration -> Utils.parseLongValue(segmentDuration, 0))
                    .map(TimeUnit.SECONDS::toMillis)
                    .orElse(0L);
            // For linear video the labels show the segment's start and end as hours and minutes
            // rather than elapsed and total time.
            positionText = formatAsHoursMinutes(segmentStartTimeOffset);
            durationText = formatAsHoursMinutes(segmentEndTimeOffset);

            // Position is the wall-clock time minus the segment start offset.
            position = Calendar.getInstance().getTimeInMillis() - segmentStartTimeOffset;

        } else {
            position = player == null ? 0 : player.getCurrentPosition();
            duration = player == null ? C.TIME_UNSET : player.getDuration();
            durationText = stringForTime(duration);
            positionText = stringForTime(position);

            // INVISIBLE rather than GONE keeps the bar's space for live video.
            updateProgressVisibility(isLiveVideo(video) ? INVISIBLE : VISIBLE);
        }

        durationView.setText(durationText);
        // The position text is left alone while dragging, when onProgressChanged shows the drag
        // target, and for live video, where it holds the live label.
        if (!dragging && !isLiveVideo(video)) {
            positionView.setText(positionText);
        }
        if (!dragging) {
            // Example: position 30,000 of duration 120,000 gives 250 out of 1000.
            progressBar.setProgress(progressBarValue(position, duration));
        }

        // Buffered position becomes the secondary progress; without a player it is 0.
        long bufferedPosition = player != null ? player.getBufferedPosition() : 0;
        progressBar.setSecondaryProgress(progressBarValue(bufferedPosition, duration));

        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);

        // Schedule an update if necessary.
        scheduleUpdatingProgress(position, player);
    }

    // The position label always stays visible; only the bar and duration follow the argument.
    private void updateProgressVisibility(int newVisibility) {
        progressBar.setVisibility(newVisibility);
        positionView.setVisibility(VISIBLE);
        durationView.setVisibility(newVisibility);
    }

    // Linear needs both the "linear" video type and the linear player being enabled in
    // VideoServiceLiveData.
    private boolean isLinearVideo() {
        return video != null && video.checkVideoType("linear") && VideoServiceLiveData.instance().isLinearPlayerEnabled();
    }

    // Rounds to the nearest second and drops the hours field when zero: 59,600 ms gives
    // (60,100)/1000 = 60 s, shown "01:00"; 3,725,000 ms gives 3725 s, shown "1:02:05";
    // C.TIME_UNSET shows "00:00".
    private String stringForTime(long timeMs) {
        if (timeMs == C.TIME_UNSET) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1_000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3_600;
        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int progressBarValue(long position, long duration) {
        // Multiplies before dividing, in long, to keep precision; an unknown or zero duration
        // yields 0 instead of dividing.
        return duration == C.TIME_UNSET || duration == 0 ? 0 : (int) ((position * PROGRESS_BAR_MAX) / duration);
    }

    private long positionValue(int progress) {
        // Inverse of progressBarValue: progress 250 with a 120,000 ms duration gives 30,000 ms; no
        // player or unknown duration gives 0.
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        return duration == C.TIME_UNSET ? 0 : (duration * progress) / PROGRESS_BAR_MAX;
    }

    @Override
    public void rewind() {
        Timber.v("On rewind action");
        seekTo(0);
        play();

        if (video != null && video.isLive() && !Common.isTV()) {
            DialogUtils.showShortToast(getContext(), R.string.tap_to_catch_up_live);
        }
    }

    // Reached by tapping the position label; seekToDefaultPosition moves to the window's default
    // position, which for a live window is near the live edge.
    public void catchUpToLive() {
        Timber.v("On Live action");
        if (video != null && video.isLive() && player != null) {
            player.seekToDefaultPosition();
        }
    }

    // Clamps the target at the player's duration.
    private void fastForward() {
        if (fastForwardMs <= 0) {
            return;
        }
        if (player != null) {
            seekTo(Math.min(player.getCurrentPosition() + fastForwardMs, player.getDuration()));
        }
    }

    // The target must fall strictly between 0 and the duration or the press is ignored, not
    // clamped: at 10,000 ms a back step gives -5,000 and nothing happens. An unknown duration
    // (C.TIME_UNSET, a very large negative value) also blocks the seek.
    private void seekForward(long timeChangeAmount) {
        if (player != null) {
            long target = player.getCurrentPosition() + timeChangeAmount;
            if (target > 0 && target < player.getDuration()) {
                seekTo(target);
            }
        }
    }

    // Always seeks within the current window.
    private void seekTo(long positionMs) {
        if (player != null) {
            seekTo(player.getCurrentWindowIndex(), positionMs);
        }
    }

    // When the dispatcher declines the seek, progress is refreshed so the bar snaps back to the
    // player's real position.
    private void seekTo(int windowIndex, long positionMs) {
        boolean dispatched = seekDispatcher.dispatchSeek(player, windowIndex, positionMs);
        if (!dispatched) {
            updateProgress();
        }
    }

    // Only notifies controlsListener; the player itself is not moved.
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

    private void resetOrientation() {
        Timber.v("On reset orientation action");

        if (resetOrientationListener != null) {
            resetOrientationListener.onActionResetOrientation();
        }
    }

    // The button animation plays even when no controlsListener is set.
    private void jump() {
        Timber.v("On jump action");

        if (controlsListener != null) {
            controlsListener.onActionJump();
        }

        Animation animJump = AnimationUtils.loadAnimation(getContext(), R.anim.anim_jump);
        jumpButton.startAnimation(animJump);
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
    }

    // Toggles resizeMode between 0 and 2, where any value other than 0 goes to 0; without an
    // aspectListener the tap changes nothing.
    private void aspectChange() {
        Timber.v("On aspect change action");

        if (aspectListener != null) {
            if (resizeMode == 0) {
                resizeMode = 2;
                aspectButton.setImageResource(R.drawable.button_background_width_min);
            } else {
                resizeMode = 0;
                aspectButton.setImageResource(R.drawable.button_background_width_max);
            }

            this.aspectListener.onActionAspect(resizeMode);
        }
    }

    @Override
    public boolean attemptToChangeAspect(boolean widthMin) {
        if (aspectListener == null) {
            return false;

        } else if (!widthMin && resizeMode == 2) {
            resizeMode = 0;
            aspectButton.setImageResource(R.drawable.button_background_width_max);
            this.aspectListener.onActionAspect(resizeMode);
            return true;

        } else if (widthMin && resizeMode == 0) {
            resizeMode = 2;
            aspectButton.setImageResource(R.drawable.button_background_width_min);
            this.aspectListener.onActionAspect(resizeMode);
            return true;
        }

        return false;
    }

    @Override
    public void initFocus() {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        EventBus.getDefault().register(this);

        if (hideAtMs != C.TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        }
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        isAttachedToWindow = false;
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    @Subscribe
    public void onConnectivityChanged(ConnectivityTypeChangedEvent event) {
        updateFavoritesButton();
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
        if (player == null || !isHandledMediaKey(keyCode)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    /* Fall-through */
                case KeyEvent.KEYCODE_ENTER:
                    return false;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    fastForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    rewind();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Toggles playWhenReady directly, so unlike play() and pause() no listener is
                    // notified.
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    player.setPlayWhenReady(true);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    player.setPlayWhenReady(false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    previous();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // The stop key triggers the same home action as the small exit button.
                    selectSmallExitButton();
                    break;
                default:
                    break;
            }
        }

        show();
        return true;
    }

    private static boolean isHandledMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_STOP;
    }

    @Override
    public boolean isPlayerPrepared() {
        return isPlayerPrepared;
    }

    @Override
    public void updateSizeFormat(int format) {
        this.videoSizeFormat = format;

        updateSmallExitButton();
        updateAspectButtonState();
        updateForwardBackwardButtons();
        updateFavoritesButton();
        updateMinimizeButton();
        updateZoomButton();

        if (videoSizeFormat == 1) {
            hideWithoutAnimation();
        }
    }

    // Called from the constructor, so an override must not rely on subclass fields, which are not
    // yet initialized then.
    protected int getLayoutId() {
        return R.layout.view_playback_control;
    }

    private void onMinimizeButtonPressed() {
        // Needs both a player and a controlsListener.
        if (player != null && controlsListener != null) {
            controlsListener.onMinimizeButtonPressed();
        }
    }

    protected void onZoomPressed() {
        if (player != null && controlsListener != null) {
            controlsListener.onZoomPressed();
        }
    }

    // Identity comparisons in onClick tell the buttons apart.
    private final class ComponentListener implements Player.EventListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            removeCallbacks(hideAction);
            dragging = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (positionView != null && !isLiveVideo(video)) {
                    positionView.setText(stringForTime(positionValue(progress)));
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            dragging = false;
            jumpToSeekbarProgress(seekBar);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayPauseButton();
            updateProgress();

            if (controlsListener != null) {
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
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing.
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // Do nothing.
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onSeekProcessed() {
            // Do nothing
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
        public void onPlayerError(ExoPlaybackException e) {
            Timber.w("onPlayerError %s", e.type);
            if (controlsListener != null) {
                controlsListener.onActionError(e);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Do nothing.
        }

        @Override
        public void onClick(View v) {
            if (player != null) {
                if (v == aspectButton) {
                    AnalyticsManager.logEvent(R.string.event_video_aspect_ratio_changed);
                    aspectChange();

                } else if (v == closedCaptionsButton) {
                    AnalyticsManager.logEvent(R.string.event_video_closed_caption_pressed);
                    selectClosedCaptionsAndAudio();

                } else if (v == jumpButton) {
                    AnalyticsManager.logEvent(R.string.event_video_jump_pressed);
                    jump();

                } else if (v == resetOrientationButton) {
                    AnalyticsManager.logEvent(R.string.event_video_reset_orientation_pressed);
                    resetOrientation();

                } else if (v == backwardButton) {
                    AnalyticsManager.logEvent(R.string.event_video_previous_pressed);
                    previous();

                } else if (v == rewindButton) {
                    AnalyticsManager.logEvent(R.string.event_video_rewind_pressed);
                    rewind();

                } else if (v == positionView) {
                    catchUpToLive();

                } else if (v == playButton) {
                    AnalyticsManager.logEvent(R.string.event_video_play_pressed);
                    play();

                } else if (v == pauseButton) {
                    AnalyticsManager.logEvent(R.string.event_video_pause_pressed);
                    pause();

                } else if (v == forwardButton) {
                    AnalyticsManager.logEvent(R.string.event_video_forward_pressed);
                    next();

                } else if (v == smallExitButton) {
                    AnalyticsManager.logEvent(R.string.event_video_home_pressed);
                    selectSmallExitButton();

                } else if (v == zoomButton) {
                    AnalyticsManager.logEvent(R.string.event_video_zoom_pressed);
                    onZoomPressed();

                } else if (v == minimizeButton) {
                    AnalyticsManager.logEvent(R.string.event_video_minimize_pressed);
                    onMinimizeButtonPressed();
                }
            }
            hideAfterTimeout();
        }
    }

    // Captions exist when there is at least one text group; audio counts only with more than one
    // audio group, since a single track offers no choice. With both, a menu asks which to change;
    // with one, that selector opens directly. Choosing cancel matches no case and does nothing.
    public void selectClosedCaptionsAndAudio() {
        if (player != null && controlsListener != null) {

            DefaultTrackSelector trackSelector = controlsListener.getTrackSelector();
            if (trackSelector != null) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

                if (mappedTrackInfo == null) {
                    return;
                }

                boolean hasClosedCaptions = mappedTrackInfo.getTrackGroups(TRACK_TEXT).length > 0;
                boolean hasAudioTrack = mappedTrackInfo.getTrackGroups(TRACK_AUDIO).length > 1;

                if (hasClosedCaptions && hasAudioTrack) {
                    List<ChoiceItem<String>> list = new LinkedList<>();
                    list.add(new StringChoiceItem(getContext().getString(R.string.closed_captions), VideoTrackType.CLOSED_CAPTIONS));
                    list.add(new StringChoiceItem(getContext().getString(R.string.audio), VideoTrackType.AUDIO));
                    list.add(new StringChoiceItem(getContext().getString(R.string.cancel), VideoTrackType.CANCEL));
                    DialogUtils.showChoiceDialog(getContext(), list, item -> {

                        if (item == null || item.getValue() == null) return;
                        switch (item.getValue()) {
                            case VideoTrackType.CLOSED_CAPTIONS:
                                selectClosedCaptions();
                                break;
                            case VideoTrackType.AUDIO:
                                selectAudioTrack();
                                break;
                        }
                    });

                } else if (hasClosedCaptions) {
                    selectClosedCaptions();

                } else if (hasAudioTrack) {
                    selectAudioTrack();
                }
            }
        }
    }

    protected void selectClosedCaptions() {
        if (player != null && controlsListener != null && video != null) {
            // Without captions on the video the menu is skipped, except for linear or live video.
            if (video.getCaptions().size() <= 0 && !isLinearVideo() && !isLiveVideo(video)) return;

            DefaultTrackSelector trackSelector = controlsListener.getTrackSelector();
            if (trackSelector != null) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

                if (mappedTrackInfo == null) {
                    return;
                }

                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(TRACK_TEXT);
                List<ChoiceItem<String>> choices = new ArrayList<>();

                // The first entry turns captions off; its value "disable" reaches
                // onClosedCaptionsChanged as is.
                choices.add(new StringChoiceItem("Disable Closed Captions", "disable"));

                for (int i = 0; i < trackGroups.length; i++) {
                    TrackGroup group = trackGroups.get(i);
                    // Each text group contributes its first format's language; groups without a
                    // language are skipped.
                    if (group != null && group.getFormat(0) != null) {
                        Format item = group.getFormat(0);

                        if (item == null || item.language == null) continue;

                        choices.add(new StringChoiceItem(StringUtils.getLanguageName(item.language), item.language));
                    }
                }

                // Needs at least one language besides the disable entry.
                if (choices.size() < 2) return;

                DialogUtils.showChoiceDialog(getContext(), choices, item -> {
                    controlsListener.onClosedCaptionsChanged(item.getValue());
                });
            }
        }
    }

    protected void selectAudioTrack() {
        if (player != null && controlsListener != null && video != null) {

            DefaultTrackSelector trackSelector = controlsListener.getTrackSelector();
            if (trackSelector != null) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

                if (mappedTrackInfo == null) {
                    return;
                }

                // Languages are deduplicated across groups: groups en, en, es give two choices;
                // groups without a language are skipped, and none at all shows no dialog.
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(TRACK_AUDIO);
                List<ChoiceItem<String>> choices = new ArrayList<>();
                List<String> objectsInTheList = new ArrayList<>();

                for (int i = 0; i < trackGroups.length; i++) {
                    TrackGroup group = trackGroups.get(i);
                    if (group != null && group.getFormat(0) != null) {
                        Format item = group.getFormat(0);

                        if (item == null || objectsInTheList.contains(item.language) || item.language == null) continue;
                        choices.add(new StringChoiceItem(StringUtils.getLanguageName(item.language), item.language));
                        objectsInTheList.add(item.language);
                    }
                }

                if (choices.size() == 0) return;

                DialogUtils.showChoiceDialog(getContext(), choices, item -> {
                    controlsListener.onAudioTrackChanged(item.getValue());
                });
            }
        }
    }

    protected void selectSmallExitButton() {
        // Needs both a player and a controlsListener.
        if (player != null && controlsListener != null) {
            controlsListener.onActionHome();
        }
    }

    protected void jumpToSeekbarProgress(SeekBar seekBar) {
        // Seeks to the released position, restarts the auto-hide and always calls play, so
        // releasing the thumb also resumes paused playback.
        if (player != null) {
            seekTo(positionValue(seekBar.getProgress()));
        }
        hideAfterTimeout();
        play();
    }

    private static boolean isStoredVideo(Video video) {
        // Anything whose playback URL is not a network URL counts as stored.
        return video != null && !URLUtil.isNetworkUrl(video.getPlaybackUrl());
    }

    private static boolean isLiveVideo(Video video) {
        return video != null && video.isLive();
    }

    private boolean isFavoritesButtonEnabled() {
        // Requires the configuration flag, connectivity, a network video, full screen, and not
        // linear playback in single-channel mode.
        return favoritesEnabled
                && RequestHelper.isOnline()
                && !isStoredVideo(video)
                && VideoSizeFormat.fullScreenMode(videoSizeFormat)
                && !(isLinearVideo() && VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled());
    }

    // Values carried by the captions/audio menu items and matched in its callback.
    private static final class VideoTrackType {
        public final static String CLOSED_CAPTIONS = "captions";
        public final static String AUDIO = "audio";
        public final static String CANCEL = "cancel";
    }
}
