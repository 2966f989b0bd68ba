/*
 * Hosts an ExoPlayer video inside a FrameLayout. It builds a RenderView surface inside an
 * aspect-ratio frame, hands that Surface to the player, and stacks loading, buffering,
 * pause-overlay, watermark, home-button, interaction and subtitle views over it, together with a
 * playback control view made by a factory. setPlayer moves the inner ComponentListener and the
 * controller's event listener from the previous player to the new one. Player state callbacks then
 * drive the loading layout, the pause overlay, the buffering indicator and a cues timer, which
 * polls the position every 10 ms and reports rounded values to a PlayerTimelineListener. Key,
 * touch and trackball input moves the 360 camera, opens a TV options dialog, or shows and hides
 * the controller, and the stored videoSizeFormat gates much of the layout.
 */
package com.prinorix.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Interaction;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.playback.InteractionLayout;
import com.prinorix.playback.VideoSizeFormat;
import com.prinorix.playback.player.AbstractPlaybackControl;
import com.prinorix.playback.player.PlaybackControlView;
import com.prinorix.playback.player.PlaybackControlViewFactory;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.ChoiceItem;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.StringChoiceItem;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.Utils;
import com.prinorix.video.gles.RenderView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.concurrent.CompletableFuture;

import timber.log.Timber;

/**
 * Implements the render, VR sensor, controller and click callback interfaces itself, so those
 * collaborators call straight back into this view. The controller callbacks are registered in the
 * constructor, the render view callbacks in attachSurfaceView, and the home button click in
 * setUpHomeButton.
 */
@SuppressWarnings("WeakerAccess,unused")
public final class PlayerView extends FrameLayout implements
        RenderView.SurfaceListener,
        VRSensor.VRDeviceListener,
        AbstractPlaybackControl.PlaybackAspectListener,
        AbstractPlaybackControl.PlaybackResetOrientationListener,
        View.OnClickListener,
        AbstractPlaybackControl.VisibilityListener,
        AbstractPlaybackControl.PlaybackPlayPauseListener,
        RenderView.SingleTouchListener {

    /**
     * One shared listener instance handles video, event and text callbacks. setPlayer must remove
     * this same instance from the old player before adding it to a new one, or the old player
     * keeps driving this view.
     */
    private final ComponentListener componentListener;
    private final AspectRatioFrameLayout contentFrame;
    private final ImageView shutterView;
    private final ImageView bufferingIndicator;
    private final ImageView watermarkView;
    private final View loadingLayout;
    private final ImageView homeButton;
    private final TextView loadingShowTitleText;
    private final TextView loadingEpisodeTitleText;
    private final View loadingDimView;
    private final View loadingContainer;

    private final ImageView coverInfoImage;
    private final View pauseShadowView;
    private final View pauseOverlayLayout;
    private final TextView showTitleView;
    private final TextView episodeTitleView;

    private final ImageView overlayImage;
    /**
     * Created by PlaybackControlViewFactory, so its concrete type can vary. Caption features are
     * reached only after an instanceof PlaybackControlView check.
     */
    private final AbstractPlaybackControl controller;
    private InteractionLayout interactionLayout;

    private SubtitleView subtitleView;

    /**
     * Theme and constants are read once, at construction. When either Optional is empty, every
     * flag below falls back to its default.
     */
    private final Optional<Theme> theme = ConfigurationManager.getTheme();
    private final Optional<Constants> constants = ConfigurationManager.getConstants();

    /**
     * Theme-driven switches are copied into fields so later layout decisions do not query the
     * configuration again. Booleans default to false and the edge margin to 0 px.
     */
    private final boolean playerHideControls;
    private final boolean bufferingIndicatorEnabled;
    /**
     * Not final, but only the constructor assigns it. setUpHomeButton and setHomeButtonVisible
     * both read it.
     */
    private boolean smallBackButtonEnabled;
    private final int edgeMarginPx;
    private final boolean pauseOverlayEnabled;
    private final boolean showPauseOverlayOnLoad;
    private final boolean italicFontEnabled;
    private final boolean favoritesEnabled;
    private final boolean disabledNextPrevious;

    /**
     * Values 0, 1 and 2 are compared directly throughout the class, and the value is also passed
     * to VideoSizeFormat.fullScreenMode. Starting at 2 means hideLoadingLayout does not show the
     * controller, and the rotation rule in setHomeButtonVisible does not hide the home button,
     * until updateVideoSizeFormat changes it.
     */
    private int videoSizeFormat = 2;
    /**
     * True only during the two-second pause overlay started by showPauseOverlayOnLoad. While set,
     * updateEpisodeInfoLayout leaves the overlay alone, so a READY state cannot hide it early.
     */
    private boolean visibleOnLoadingPauseOverlay = false;

    private RenderView renderView;
    private SimpleExoPlayer player;
    private Video video;
    /**
     * The surface last reported by the render view. onSurfaceDestroyed uses it to clear exactly
     * that surface from the player.
     */
    private Surface surface;

    private PlayerTimelineListener timelineListener;
    private PlaybackHomeActionListener homeActionListener;

    public PlayerView(final Context context) {
        this(context, null);
    }

    public PlayerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("PMD")
    public PlayerView(final Context context,
                      final AttributeSet attrs,
                      final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        playerHideControls = theme.map(Theme::playerHideControls).orElse(false);
        bufferingIndicatorEnabled = theme.map(Theme::isBufferingIndicatorEnabled).orElse(false);
        smallBackButtonEnabled = theme.map(Theme::isVideoSmallBackButtonEnabled).orElse(false);
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        pauseOverlayEnabled = theme.map(Theme::isVideoDetailedPauseOverlayEnabled).orElse(false);
        showPauseOverlayOnLoad = theme.map(Theme::isVideoShowPauseOverlayOnLoad).orElse(false);
        italicFontEnabled = theme.map(Theme::isItalicContentFontsEnabled).orElse(false);
        favoritesEnabled = constants.map(Constants::isFavoritesEnabled).orElse(false);
        disabledNextPrevious = theme.map(Theme::isDisableFeatureNextPrevious).orElse(false);

        // The layout must be inflated before any findViewById below; otherwise the final view
        // fields would be assigned null.
        LayoutInflater.from(context).inflate(R.layout.view_player_view, this);
        componentListener = new ComponentListener();

        // Children get the first chance to take focus, which lets the controller's buttons receive
        // D-pad focus.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        contentFrame = findViewById(R.id.player_content_layout);
        // Only the initial mode; initEpisodeData and onActionAspect replace it per video.
        contentFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        shutterView = findViewById(R.id.exo_shutter);

        bufferingIndicator = findViewById(R.id.view_buffering_indicator);
        setUpBufferingIndicator();
        watermarkView = findViewById(R.id.view_watermark);

        loadingLayout = findViewById(R.id.ui_loading_layout);
        loadingLayout.setVisibility(View.GONE);
        homeButton = findViewById(R.id.button_home);
        setUpHomeButton();
        loadingShowTitleText = findViewById(R.id.showTitle_text);
        loadingEpisodeTitleText = findViewById(R.id.episodeTitle_text);
        loadingDimView = findViewById(R.id.view_dim);
        final Animation loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_anim);
        // The loading ring animation starts once here, not each time the loading layout is shown.
        findViewById(R.id.loading_ring).startAnimation(loadingAnimation);
        loadingContainer = findViewById(R.id.container_loading);

        pauseShadowView = findViewById(R.id.view_pause_shadow);
        pauseOverlayLayout = findViewById(R.id.layout_pause_overlay);
        setUpPauseOverlay();
        coverInfoImage = findViewById(R.id.image_episode_cover);
        showTitleView = findViewById(R.id.text_info_parent_name);
        episodeTitleView = findViewById(R.id.text_info_content_name);

        overlayImage = findViewById(R.id.overlay_image);
        interactionLayout = findViewById(R.id.interactionLayout);

        // The lookup can return null, so this setup and onCues both check for null.
        subtitleView = findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }
        final FontManager fontManager = App.graph().fontManager();
        // The font roles swap with the pause-overlay flag. With the overlay enabled, the show
        // title gets the primary font and the episode text the secondary one; without it they are
        // reversed. Each choice uses the italic variant when italic content fonts are enabled.
        final FontManager.Font showTitleFont = pauseOverlayEnabled
                ? italicFontEnabled ? fontManager.getPrimaryItalicFont() : fontManager.getPrimaryFont()
                : italicFontEnabled ? fontManager.getSecondaryItalicFont() : fontManager.getSecondaryFont();
        final FontManager.Font episodeTitleFont = pauseOverlayEnabled
                ? italicFontEnabled ? fontManager.getSecondaryItalicFont() : fontManager.getSecondaryFont()
                : italicFontEnabled ? fontManager.getPrimaryItalicFont() : fontManager.getPrimaryFont();

        // The loading titles always use the primary font, italic when enabled, whatever the
        // pause-overlay setting.
        final FontManager.Font common = italicFontEnabled
                ? fontManager.getPrimaryItalicFont()
                : fontManager.getPrimaryFont();
        loadingShowTitleText.setTypeface(common.getTypeFace());
        loadingEpisodeTitleText.setTypeface(common.getTypeFace());

        // The show title may shrink down to half its text size to fit.
        Utils.applyFontWithMinimumScaleFactor(showTitleView, showTitleFont, 0.5f);
        Utils.applyFont(episodeTitleView, episodeTitleFont);

        // Four lines are allowed with the pause overlay because initEpisodeData then puts the
        // brief or description there instead of the episode name.
        episodeTitleView.setLines(pauseOverlayEnabled ? 4 : 2);

        final ViewGroup controlContainer = findViewById(R.id.playback_control_container);
        // The factory-made controller fills its container. This view registers as its aspect,
        // orientation-reset, visibility and play/pause listener.
        controller = PlaybackControlViewFactory.createControlView(getContext());

        controller.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        controlContainer.addView(controller);
        controller.setAspectListener(this);
        controller.setResetOrientationListener(this);
        controller.setVisibilityListener(this);
        controller.setPlayPauseListener(this);

        updateCover();
    }

    /**
     * Shows the pause overlay for two seconds after load. This happens only when the theme asks
     * for it and either rotation is not enabled for the current video or the format counts as full
     * screen. The flag is raised first so state-driven updates do not hide the overlay during that
     * window. The delayed hide is posted to this view and is not cancelled by any code here.
     */
    public void showPauseOverlayOnLoad() {
        if (showPauseOverlayOnLoad
                && (!Common.isEnabledVideoRotation(video) || VideoSizeFormat.fullScreenMode(videoSizeFormat))) {
            visibleOnLoadingPauseOverlay = true;
            setPauseOverlayVisibility(View.VISIBLE);
            postDelayed(() -> {
                setPauseOverlayVisibility(View.GONE);
                visibleOnLoadingPauseOverlay = false;
            }, TimeUnit.SECONDS.toMillis(2));
        }
    }

    /**
     * The background colour applies only when the detailed overlay is enabled; a missing theme
     * gives colour 0, which Android treats as fully transparent.
     */
    private void setUpPauseOverlay() {
        if (pauseOverlayEnabled) {
            pauseOverlayLayout.setBackgroundColor(theme.map(Theme::getVideoPauseOverlayBackgroundColor).orElse(0));
        }
    }

    /**
     * Applies the edge margin, then swaps in a drawable looked up by name if one is found;
     * otherwise the layout's own image stays.
     */
    private void setUpBufferingIndicator() {
        CODESViewUtils.setMargins(bufferingIndicator, edgeMarginPx);
        final Drawable bufferingIndicatorDrawable = Utils.getDrawableByName(getContext(), "buffering_indicator");
        if (bufferingIndicatorDrawable != null) {
            bufferingIndicator.setImageDrawable(bufferingIndicatorDrawable);
        }
    }

    /**
     * With hidden controls, the button sits below the status bar, 16 dp from the start edge, at
     * half opacity; otherwise it uses the playback margin and full opacity. The image set first is
     * replaced by the back icon when the small back button is enabled.
     */
    private void setUpHomeButton() {
        homeButton.setImageResource(R.drawable.exit_button_left);
        CODESViewUtils.applyPressedEffect(homeButton);

        if (playerHideControls) {
            CODESViewUtils.setMarginTopWithRes(homeButton, R.dimen.status_bar_height);
            CODESViewUtils.setMarginStart(homeButton, Utils.convertDpToPixels(16));
            homeButton.setAlpha(0.5f);
        } else {
            CODESViewUtils.setMarginTopWithRes(homeButton, R.dimen.btn_playback_home_top_margin);
            homeButton.setAlpha(1.0f);
        }

        if (smallBackButtonEnabled) {
            homeButton.setImageResource(R.drawable.back);
        } else {
            homeButton.setImageResource(R.drawable.exit_button_left);
        }

        homeButton.setOnClickListener(this);
    }

    /**
     * Acts only in STATE_READY: the overlay is shown when playWhenReady is false (paused) and
     * hidden when playback will run. It returns early while the on-load overlay is up, so its
     * timer decides when that overlay goes away.
     */
    private void updateEpisodeInfoLayout() {
        if (visibleOnLoadingPauseOverlay) {
            return;
        }

        if (this.player != null && this.player.getPlaybackState() == Player.STATE_READY) {
            final int visibility = this.player.getPlayWhenReady()
                    ? View.GONE
                    : View.VISIBLE;
            setPauseOverlayVisibility(visibility);
        }
    }

    /**
     * The shadow and the overlay are always toggled together, so they cannot get out of step.
     */
    private void setPauseOverlayVisibility(final int visibility) {
        pauseShadowView.setVisibility(visibility);
        pauseOverlayLayout.setVisibility(visibility);
    }

    /**
     * In format 1 the show title becomes INVISIBLE, keeping its space. The episode title is hidden
     * only when all of these hold: rotation is enabled, not TV, portrait, not full screen, and
     * pause overlay enabled. The cover height is 400 dp on TV, 320 dp in landscape and 200 dp
     * otherwise, passed with a 16:9 ratio. Margins use a 10 dp step, and the cover gets twice that
     * step on two of its sides.
     */
    private void updateCover() {
        final int visibility = videoSizeFormat == 1 ? View.INVISIBLE : View.VISIBLE;
        CODESViewUtils.setVisibility(showTitleView, visibility);
        CODESViewUtils.setVisibility(episodeTitleView, Common.isEnabledVideoRotation(video)
                && !Common.isTV()
                && !Common.isLandscapeOrientation()
                && !VideoSizeFormat.fullScreenMode(videoSizeFormat)
                && pauseOverlayEnabled
                ? View.INVISIBLE : View.VISIBLE);
        final int coverHeight = Utils.convertDpToPixels(Common.isTV()
                ? 400f
                : Common.isLandscapeOrientation()
                ? 320f
                : 200f);
        CODESViewUtils.adjustHeight(coverInfoImage, coverHeight, 16f / 9f);

        final int offsetPx = Utils.convertDpToPixels(10);
        CODESViewUtils.setMargins(coverInfoImage, offsetPx * 2, offsetPx, offsetPx * 2, offsetPx);
        CODESViewUtils.setMargins(showTitleView, offsetPx);
        CODESViewUtils.setMargins(episodeTitleView, offsetPx);
    }

    /**
     * Stores the new format and refreshes everything that depends on it. The home button's current
     * visibility is fed back in, so the hide rules are re-checked for the new format without
     * changing whether the controller wants it shown.
     */
    public void updateVideoSizeFormat(final int videoSizeFormat) {
        this.videoSizeFormat = videoSizeFormat;
        if (this.controller != null) {
            this.controller.updateSizeFormat(videoSizeFormat);
        }
        updateWatermarkView();
        updateCover();
        updateEpisodeInfoLayout();
        setHomeButtonVisible(homeButton.getVisibility() == View.VISIBLE);
    }


    public void initFocus() {
        controller.initFocus();
    }

    public void setControlsListener(final AbstractPlaybackControl.PlaybackControlsListener listener) {
        controller.setControlsListener(listener);
    }

    /**
     * The running CuesTimer holds the listener it was created with, so the timer is torn down and
     * rebuilt to use the new listener. It restarts only if the controller reports a prepared
     * player.
     */
    public void setPlayerTimelineListener(final PlayerTimelineListener timelineListener) {
        this.timelineListener = timelineListener;
        destroyTimer();
        if (isPlayerPrepared()) {
            initTimer();
        }
    }

    /**
     * Order matters. The video is stored and its texts applied before anything else, then every
     * listener and the surface are detached from the old player. With a null video it stops after
     * storing the player, leaving the new player without listeners. A null player hides the
     * controller instead of attaching a surface.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    public void setPlayer(final SimpleExoPlayer player, final Video video) {
        Timber.d("setPlayer %s, video %s", player, video);
        this.video = video;
        initEpisodeData();
        if (this.player != null) {
            this.player.removeTextOutput(componentListener);
            this.player.removeVideoListener(componentListener);
            this.player.removeListener(componentListener);
            this.player.removeListener(controller.getEventListener());
            // Clearing the surface stops the outgoing player from rendering into the surface the
            // new player is about to share.
            this.player.setVideoSurface(null);
        }
        this.player = player;
        if (video == null) {
            return;
        }
        controller.setPlayer(player, video);
        // The shutter stays visible until onRenderedFirstFrame hides it. For audio items it also
        // shows the overlay artwork.
        if (shutterView != null) {
            updateShutterImage(video);
            shutterView.setVisibility(View.VISIBLE);
        }
        if (player != null) {
            // On the first call this only creates the render view; the surface reaches the player
            // later, through onSurfaceCreated.
            attachSurfaceView();

            player.addVideoListener(componentListener);
            player.addListener(componentListener);
            player.addTextOutput(componentListener);
            player.addListener(controller.getEventListener());
            updateForCurrentTrackSelections();
        } else {
            hideController();
        }
        updateWatermarkView();
    }

    /**
     * Loads artwork into the shutter only for audio-type objects that have an overlay URL;
     * otherwise the shutter keeps its current image.
     */
    private void updateShutterImage(final Video video) {
        Optional.ofNullable(video)
                .filter(ObjectType.AUDIO::isTypeFor)
                .map(CODESContentObject::getOverlayUrl)
                .ifPresent(url -> App.graph().imageManager().displayImage(url, shutterView));
    }

    public boolean isPlayerPrepared() {
        return controller.isPlayerPrepared();
    }

    public void pause() {
        Timber.d("pause");
        controller.pause();
    }

    public void play() {
        Timber.d("play");
        controller.play();
    }

    /**
     * INVISIBLE rather than GONE, so empty titles keep their space in the layout.
     */
    @SuppressWarnings("ButterKnifeView")
    private void setVisibilityAndText(final TextView textView,
                                      final String text) {
        final int visibility = TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE;
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    /**
     * Outside full-screen formats, the loading titles are hidden and the loading container is
     * scaled to half size. In full screen, the scale is reset and the titles are filled. With the
     * pause overlay, the overlay shows the name above the brief or description; without it, the
     * parent name above the name. 360 videos always use RESIZE_MODE_FILL; other videos take the
     * controller's resize mode.
     */
    @SuppressWarnings("ConstantConditions")
    private void initEpisodeData() {
        Timber.d("initEpisodeData %s", video);
        if (video == null) {
            return;
        }

        if (!VideoSizeFormat.fullScreenMode(videoSizeFormat)) {
            loadingShowTitleText.setVisibility(View.GONE);
            loadingEpisodeTitleText.setVisibility(View.GONE);
            CODESViewUtils.scale(loadingContainer, 0.5f);
        } else {
            CODESViewUtils.scale(loadingContainer, 1f);
            setVisibilityAndText(loadingShowTitleText, video.getParentName());
            setVisibilityAndText(loadingEpisodeTitleText, video.getName());
            setVisibilityAndText(showTitleView, pauseOverlayEnabled
                    ? video.getName()
                    : video.getParentName());
            setVisibilityAndText(episodeTitleView,  pauseOverlayEnabled
                    ? video.getBriefOrDescription()
                    : video.getName());
        }

        contentFrame.setResizeMode(video.is360Video()
                ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                : controller.getResizeMode());
        if (!StringUtils.isEmpty(video.getThumbnailUrl())) {
            App.graph()
                    .imageManager()
                    .displayImage(video.getThumbnailUrl(), coverInfoImage);
        }
        // The format string is compared case-insensitively, so "Audio" also shows the overlay
        // image.
        if ("audio".equalsIgnoreCase(video.getFormat())) {
            addOverlayImage();
        } else {
            removeOverlayImage();
        }
    }

    /**
     * Hides the overlay instead of loading it whenever the video, the view or the overlay URL is
     * missing.
     */
    public void addOverlayImage() {
        if (video == null || this.overlayImage == null || StringUtils.isEmpty(video.getOverlayUrl())) {
            removeOverlayImage();
            return;
        }
        final String overlayUrl = video.getOverlayUrl();
        App.graph()
                .imageManager()
                .displayImage(overlayUrl, this.overlayImage);
        overlayImage.setVisibility(VISIBLE);
    }

    public void removeOverlayImage() {
        if (this.overlayImage != null) {
            this.overlayImage.setVisibility(GONE);
        }
    }

    /**
     * One render view is built per PlayerView, from the video current at that moment. It is
     * inserted at index 0 so it sits beneath the frame's other children. Later calls only reattach
     * the existing surface, because onSurfaceCreated will not fire again for it.
     */
    private void attachSurfaceView() {
        Timber.d("attachSurfaceView");
        if (this.renderView == null) {
            Timber.i("Surface isn't exists; creating new one");
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.renderView = RenderView.Builder.build(getContext(), video);
            this.renderView.getView().setLayoutParams(layoutParams);
            this.renderView.setSurfaceListener(this);
            this.renderView.setSingleTouchListener(this);
            contentFrame.addView(this.renderView.getView(), 0);
        } else if (player != null && renderView.getSurface() != null) {
            Timber.i("Surface is already exists; attaching previous one");
            player.setVideoSurface(this.renderView.getSurface());
        }
    }

    public void rewind() {
        controller.rewind();
    }

    /**
     * Dispatch order: on 360 content with the controller hidden, D-pad keys move the camera and
     * are consumed. Otherwise the controller is shown, TV full-screen playback may open the
     * options dialog, and then the interaction layout gets the event before the controller.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event, final boolean is360) {
        Timber.d("dispatchMediaKeyEvent: 360: %1$s", is360);
        if (is360 && handle360Key(event)) {
            return true;
        }
        showController();
        if (Common.isTV() && VideoSizeFormat.fullScreenMode(videoSizeFormat)) {
            handleTVKeyEvent(event);
        }
        return interactionLayout.dispatchMediaKeyEvent(event) || controller.dispatchMediaKeyEvent(event);
    }

    /**
     * Reacts only to the press of D-pad down, not its release. It pauses first, and onClickOption
     * resumes playback only for the cancel and favourite choices.
     */
    private void handleTVKeyEvent(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            controller.pause();
            DialogUtils.showChoiceDialog(
                    getContext(),
                    getTVVideoOptions(video),
                    this::onClickOption);
        }
    }

    /**
     * singleChannelMode is boxed from a boolean, so it is never null and is false for every
     * non-linear video. Next and previous appear unless the feature is disabled and the video is
     * not an episode. Example: a linear video in single-channel mode gets only catch-up, possibly
     * captions, and cancel. The value strings must match the cases in onClickOption.
     */
    private List<ChoiceItem<String>> getTVVideoOptions(final Video video) {
        final List<ChoiceItem<String>> options = new LinkedList<>();
        final String title = getContext().getString(isLinearVideo() ? R.string.channel : R.string.video);
        final Boolean singleChannelMode = isLinearVideo() && VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled();
        if (Boolean.FALSE.equals(singleChannelMode)) {
            if (!disabledNextPrevious
                    || (video != null && video.checkVideoType("episode"))) {
                options.add(new StringChoiceItem(getContext().getString(R.string.option_next, title), "next"));
                options.add(new StringChoiceItem(getContext().getString(R.string.option_previous, title), "previous"));
            }
        }
        if (isLinearVideo()) {
            options.add(new StringChoiceItem(getContext().getString(R.string.option_catch_up), "catch_up"));
        } else {
            final String template = "Restart %s";
            final int subTitleRes = ObjectType.AUDIO.isTypeFor(video) ? R.string.audio : R.string.video;
            options.add(new StringChoiceItem(String.format(template, getContext().getString(subTitleRes)), "restart_video"));
        }
        if (Boolean.FALSE.equals(singleChannelMode)) {
            // Favourite actions are offered only for videos whose playback URL is a network URL,
            // and the label follows the current favourite state.
            if (favoritesEnabled && video != null && !isStoredVideo(video)) {
                if (video.isFavorite()) {
                    options.add(new StringChoiceItem(getContext().getString(R.string.option_remove_from_favorites), "remove_from_favorites"));
                } else {
                    options.add(new StringChoiceItem(getContext().getString(R.string.option_add_to_favorites), "add_to_favorites"));
                }
            }
        }

        // The captions entry needs the controller to be a PlaybackControlView that reports closed
        // captions.
        if (controller instanceof PlaybackControlView) {
            final PlaybackControlView playbackControlView = (PlaybackControlView) controller;
            if (playbackControlView.hasClosedCaptions()) {
                options.add(new StringChoiceItem(getContext().getString(R.string.option_captions_audio), "captions_and_audio"));
            }
        }
        // Cancel is always appended last.
        options.add(new StringChoiceItem(getContext().getString(R.string.cancel), "cancel"));

        return options;
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private void onClickOption(final ChoiceItem<String> option) {
        if (option == null || option.getValue() == null) {
            return;
        }
        final AbstractPlaybackControl.PlaybackControlsListener listener = controller.getPlaybackControlsListener();
        switch (option.getValue()) {
            case "next":
                if (listener != null) {
                    listener.onActionNextVideo();
                }
                break;
            case "previous":
                if (listener != null) {
                    listener.onActionPreviousVideo();
                }
                break;
            case "restart_video":
            case "catch_up":
                controller.rewind();
                break;
            case "add_to_favorites":
                // The video is non-null here in practice, because the favourite entries are only
                // built for a non-null video.
                if (isEnableFavoriteActions() && !video.isFavorite()) {
                    AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
                    App.graph().localContentManager().addFavorite(video);
                }
                controller.play();
                break;
            case "remove_from_favorites":
                if (isEnableFavoriteActions() && video.isFavorite()) {
                    AnalyticsManager.logEventWithUserState(R.string.event_selected_remove_favorite);
                    App.graph().localContentManager().deleteFavorite(video.getPrimaryId());
                }
                controller.play();
                break;
            case "captions_and_audio":
                if (controller instanceof PlaybackControlView) {
                    final PlaybackControlView playbackControlView = (PlaybackControlView) controller;
                    playbackControlView.selectClosedCaptionsAndAudio();
                }
                break;
            case "cancel":
                controller.play();
                Timber.d("Options cancelled");
                break;
            default: break;
        }
    }

    /**
     * With no stored token, it logs the event, shows a toast explaining favourites and refuses the
     * action.
     */
    private boolean isEnableFavoriteActions() {
        if (TextUtils.isEmpty(App.getInstance().getToken())) {
            AnalyticsManager.logEventWithUserState(R.string.event_selected_add_favorite);
            DialogUtils.showShortToast(getContext(), R.string.favorite_mark_description);
            return false;
        }
        return true;
    }

    /**
     * Active only while the controller is hidden. Each D-pad key moves the camera by 10 units on
     * press: up and down change z, left and right change x. Releases are also consumed, so they
     * never reach the controller.
     */
    private boolean handle360Key(final KeyEvent event) {
        if (!isControllerVisible()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        shiftCameraPosition(0, 0, -10);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        shiftCameraPosition(0, 0, 10);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        shiftCameraPosition(-10, 0, 0);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        shiftCameraPosition(10, 0, 0);
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    public void showController() {
        Timber.d("showController");
        maybeShowController();
    }

    public void hideController() {
        Timber.d("hideController");
        controller.hide();
    }

    public boolean isControllerVisible() {
        return controller.isVisible();
    }

    public void setControllerVisibilityListener(final AbstractPlaybackControl.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    public void setSeekDispatcher(final AbstractPlaybackControl.SeekDispatcher seekDispatcher) {
        controller.setSeekDispatcher(seekDispatcher);
    }

    public void setHomeActionListener(final PlaybackHomeActionListener homeActionListener) {
        this.homeActionListener = homeActionListener;
    }

    /**
     * Any press toggles the controller, but on TV a touch never shows it. Returning false tells
     * Android this view does not want the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (player != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (controller.isVisible())  {
                controller.hide();
            } else if (!Common.isTV()) {
                maybeShowController();
            }
        }
        return false;
    }

    /**
     * The render view reports taps here, and they get the same toggle as onTouchEvent.
     */
    @Override
    public void onSingleTouch() {
        if (controller.isVisible())  {
            controller.hide();
        } else if (!Common.isTV()) {
            maybeShowController();
        }
    }

    /**
     * Trackball input is consumed, and shows the controller, only once a player is set.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (player == null) {
            return false;
        }
        maybeShowController();
        return true;
    }

    /**
     * On TV the controller may appear only in a full-screen format, and never while the loading
     * layout is on screen or without a player.
     */
    private void maybeShowController() {
        if (Common.isTV() && !VideoSizeFormat.fullScreenMode(videoSizeFormat)) {
            return;
        }
        if (player != null && loadingLayout.getVisibility() != View.VISIBLE) {
            controller.show();
        }
    }

    /**
     * Each track change brings the shutter back until the next first frame is rendered.
     */
    private void updateForCurrentTrackSelections() {
        if (player == null) {
            return;
        }
        if (shutterView != null) {
            shutterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The watermark is hidden when the theme disables it or the format is 1, and shown when no
     * theme is loaded. 360 videos get the 360 logo. Format 0 shrinks it to 70%, and every other
     * format restores full size.
     */
    private void updateWatermarkView() {
        final int visible = theme
                .map(Theme::isDisableWaterMark)
                .map(t -> t || videoSizeFormat == 1)
                .map(t -> t ? View.GONE : View.VISIBLE)
                .orElse(View.VISIBLE);
        this.watermarkView.setVisibility(visible);
        if (visible == View.VISIBLE && video != null) {
            this.watermarkView.setImageResource(video.is360Video()
                    ? R.drawable.logo360
                    : R.drawable.logo);
        }
        if (videoSizeFormat == 0) {
            CODESViewUtils.scale(this.watermarkView, 0.7f);
        } else {
            CODESViewUtils.scale(this.watermarkView, 1);
        }
    }

    /**
     * A fresh animation with a 500 ms duration is loaded each time it is shown; hiding clears the
     * animation before removing the view.
     */
    private void showBufferingIndicator(final boolean show) {
        if (show) {
            bufferingIndicator.setVisibility(View.VISIBLE);
            final Animation loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_anim);
            loadingAnimation.setDuration(500);
            bufferingIndicator.startAnimation(loadingAnimation);
        } else {
            bufferingIndicator.clearAnimation();
            bufferingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * A visible controller is not hidden at once but set to hide after its timeout.
     */
    public void showLoadingLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingDimView.setVisibility(View.VISIBLE);
        if (controller.isVisible()) {
            controller.hideAfterTimeout();
        }
    }

    /**
     * Format 2 keeps the controller hidden after loading; any other format tries to show it.
     */
    private void hideLoadingLayout() {
        loadingLayout.setVisibility(View.GONE);
        loadingDimView.setVisibility(View.GONE);
        if (videoSizeFormat != 2) {
            maybeShowController();
        }
    }

    /**
     * The list must not be null. An empty list hides the layout but is still handed over.
     */
    public void setUpInteractionLayout(List<Interaction> interactions, InteractionLayout.OnTouchInteractionListener onTouchInteractionListener) {
        interactionLayout.setVisibility(interactions.isEmpty() ? GONE : VISIBLE);
        interactionLayout.setInteractions(interactions, onTouchInteractionListener);
    }

    /* RenderView.SurfaceListener */

    @Override
    public void onSurfaceCreated(final Surface surface, final boolean interactiveTextures) {
        // Stores the surface for later clearing. If no player is set yet, attachSurfaceView passes
        // the render view's surface on later.
        Timber.i("onSurfaceCreated aspect: %b %s", interactiveTextures, surface);
        this.surface = surface;
        if (this.player != null) {
            this.player.setVideoSurface(surface);
        }
    }

    @Override
    public void onSurfaceChanged(final int width, final int height, final boolean hasTextures) {
        Timber.i("onSurfaceChanged %dx%d aspect: %b", width, height, hasTextures);
    }

    /**
     * Stops the cues timer before clearing the surface, so position polling stops along with
     * rendering.
     */
    @Override
    public void onSurfaceDestroyed() {
        Timber.i("onSurfaceDestroyed %s player %s", this.surface, this.player);
        removeMessages();
        if (this.player != null) {
            this.player.clearVideoSurface(this.surface);
        }
    }

    /**
     * Builds a new single-thread executor each time and runs a CuesTimer every 10 ms with no
     * initial delay. The timer captures the current player and listener, so it must be rebuilt
     * whenever either changes. onPlayerStateChanged calls this on every READY state.
     */
    public void initTimer() {
        destroyTimer();
        executor = new ScheduledThreadPoolExecutor(1);
        final CuesTimer cuesTimer = new CuesTimer(player, timelineListener);
        executor.scheduleAtFixedRate(cuesTimer, 0, 10L, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown lets a tick that is already running finish but schedules no more; nulling the field
     * makes repeated calls harmless.
     */
    public void destroyTimer() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Null whenever no timer is running; initTimer and destroyTimer are the only code that writes
     * it.
     */
    private ScheduledThreadPoolExecutor executor;

    public void removeMessages() {
        destroyTimer();
    }


    /* VRSensor.VRDeviceListener */

    @Override
    public void onResetOrientation() {
        // Each VR and camera callback is ignored until attachSurfaceView has created the render
        // view.
        if (renderView != null) {
            renderView.onResetOrientation();
        }
    }

    @Override
    public void onOrientationUpdated(final float x, final float y, final float z) {
        if (renderView != null) {
            renderView.onOrientationUpdated(x, y, z);
        }
    }

    @Override
    public void shiftCameraPosition(final float x, final float y, final float z) {
        if (renderView != null) {
            renderView.shiftCameraPosition(x, y, z);
        }
    }

    /*AbstractPlaybackControl.PlaybackAspectListener*/

    @Override
    public void onActionAspect(final int resizeMode) {
        // The controller picks the resize mode and this view applies it to the content frame.
        contentFrame.setResizeMode(resizeMode);
    }

    /**
     * Returns false when there is no controller.
     */
    public boolean attemptToChangeAspect(final boolean shouldDisable) {
        return (controller != null && controller.attemptToChangeAspect(shouldDisable));
    }

    /*AbstractPlaybackControl.PlaybackResetOrientationListener*/

    @Override
    public void onActionResetOrientation() {
        if (renderView != null) {
            renderView.onResetOrientation();
        }
    }

    /**
     * Only the home button is registered with this listener, and its press is logged whether or
     * not a home listener is set.
     */
    @Override
    public void onClick(final View view) {
        if (view == homeButton) {
            AnalyticsManager.logEvent(R.string.event_video_home_pressed);
            if (homeActionListener != null) {
                homeActionListener.onActionHome();
            }
        }
    }

    /* AbstractPlaybackControl.VisibilityListener */

    @Override
    public void onVisibilityChange(final int controllerVisibility) {
        // While the loading layout is showing, controller visibility changes do not affect the
        // home button.
        if (loadingLayout.getVisibility() == GONE) {
            setHomeButtonVisible(controllerVisibility == VISIBLE);
        }
    }

    /**
     * The button is forced hidden on TV, with the small back button, for linear videos, and for
     * rotating videos in any format other than 2. Otherwise it follows the requested visibility.
     */
    private void setHomeButtonVisible(final boolean visible) {
        final boolean hide = Common.isTV()
                || smallBackButtonEnabled
                || (Common.isEnabledVideoRotation(video) && videoSizeFormat != 2)
                || isLinearVideo();
        homeButton.setVisibility(visible && !hide
                ? View.VISIBLE
                : GONE);
    }

    /**
     * Both the video type and the service-wide linear player flag must be set.
     */
    private boolean isLinearVideo() {
        return video != null && video.checkVideoType("linear")
                && VideoServiceLiveData.instance().isLinearPlayerEnabled();
    }

    /**
     * Controller pause and play actions show and hide the pause overlay directly, without checking
     * player state.
     */
    @Override
    public void onActionPause() {
        setPauseOverlayVisibility(View.VISIBLE);
    }

    @Override
    public void onActionPlay() {
        setPauseOverlayVisibility(View.GONE);
    }

    public int getVideoSizeFormat() {
        return videoSizeFormat;
    }

    /**
     * A stored video is one whose playback URL is not a network URL.
     */
    private static boolean isStoredVideo(final Video video) {
        return video != null && !URLUtil.isNetworkUrl(video.getPlaybackUrl());
    }

    /**
     * Polls the player position from the executor thread. The read is posted to the main looper,
     * and the executor thread blocks until it completes. Weak references keep a running timer from
     * holding the player or listener alive.
     */
    private static class CuesTimer implements Runnable {

        private final WeakReference<Player> playerRef;
        private final WeakReference<PlayerTimelineListener> listenerRef;
        private final Handler mainHandler;

        /**
         * Starts at -1 so the first non-negative position is always reported.
         */
        private long lastPositionMs = -1;

        CuesTimer(final Player player,
                  final PlayerTimelineListener listener) {
            this.playerRef = new WeakReference<>(player);
            this.listenerRef = new WeakReference<>(listener);
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            // Either reference may already be cleared; a missing player makes the tick do nothing.
            checkTime(playerRef.get(), listenerRef.get());
        }

        private void checkTime(final Player player,
                               final PlayerTimelineListener listener) {
            if (player != null) {
                try {
                    // Position rounded to steps of 1/50 s
                    final long position = (long) (Math.round((getPlayerPositionMillis(player).get() / 1000f) * 50f) / 50f * 1000f);
                    // With a 10 ms poll and 20 ms steps, repeated values are dropped. The listener
                    // therefore hears each step at most once, on the executor thread.
                    if (position >= 0 && lastPositionMs != position) {
                        this.lastPositionMs = position;
                        if (listener != null) {
                            listener.onPlayerTimelineChanged(position);
                        }
                    }
                } catch (final InterruptedException
                               | ExecutionException e) {
                    // An interrupted or failed read is printed, and the tick is skipped.
                    e.printStackTrace();
                }
            }
        }

        /**
         * The future completes only when the main thread runs the posted read, so a busy main
         * thread delays every tick.
         */
        private CompletableFuture<Long> getPlayerPositionMillis(final Player player) {
            final CompletableFuture<Long> completableFuture = new CompletableFuture<>();
            mainHandler.post(() -> completableFuture.complete(player.getCurrentPosition()));
            return completableFuture;
        }

    }

    /**
     * Registered on the player as video, text and event listener; setPlayer removes it from the
     * previous player.
     */
    private final class ComponentListener
            implements com.google.android.exoplayer2.video.VideoListener,
            TextOutput,
            ExoPlayer.EventListener {

        // TextRenderer.Output

        @Override
        public void onCues(List<Cue> cues) {
            if (subtitleView != null) {
                subtitleView.onCues(cues);
            }
        }

        // VideoListener

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio) {
            // Example: 1440x1080 with a pixel ratio of 4/3 gives 1920/1080, about 1.78. A height
            // of 0 falls back to 1, avoiding division by zero.
            float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
            contentFrame.setAspectRatio(aspectRatio);
        }

        @Override
        public void onRenderedFirstFrame() {
            // The first decoded frame replaces the shutter image.
            if (shutterView != null) {
                shutterView.setVisibility(INVISIBLE);
            }
        }

        /* EventListener */

        @Override
        public void onTimelineChanged(final Timeline timeline, final Object manifest,
                                      @Player.TimelineChangeReason int reason) {}

        @Override
        public void onTracksChanged(final TrackGroupArray tracks, final TrackSelectionArray selections) {
            updateForCurrentTrackSelections();
        }

        @Override
        public void onLoadingChanged(final boolean isLoading) {
            Timber.d("OnLoading changed %b", isLoading);
        }

        /**
         * READY restarts the cues timer, hides the loading layout and refreshes the pause overlay
         * if playback will run. ENDED shows the controller and stops the timer. Other states show
         * the loading layout unless controls are hidden by the theme or the video is linear. The
         * buffering indicator follows the BUFFERING state on its own.
         */
        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            Timber.d("On player state changed %d", playbackState);
            if (playbackState == Player.STATE_READY) {
                initTimer();
                hideLoadingLayout();
                if (playWhenReady) {
                    updateEpisodeInfoLayout();
                }
            } else if (playbackState == Player.STATE_ENDED) {
                maybeShowController();
                destroyTimer();
            } else if (!playerHideControls && !isLinearVideo()) {
                showLoadingLayout();
            }
            if (bufferingIndicatorEnabled) {
                showBufferingIndicator(playbackState == Player.STATE_BUFFERING);
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) { }

        @Override
        public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {}

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {}

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onPlayerError(final ExoPlaybackException e) {
            // Records the failing playback URL on the application object when a video is set.
            Timber.e(e, "onPlayerError");
            if (video != null) {
                App.getInstance().setPlayerErrorUrl(video.getPlaybackUrl());
            }
        }

    }

    /**
     * Called from the timer's executor thread, not the main thread, with positions rounded to 20
     * ms steps.
     */
    public interface PlayerTimelineListener {
        void onPlayerTimelineChanged(long positionMs);
    }

    /**
     * Receives home button presses forwarded from onClick.
     */
    public interface PlaybackHomeActionListener {
        void onActionHome();
    }

}
