/*
 * Wraps one ExoPlayer SimpleExoPlayer and the PlayerView that shows it. It builds the player with
 * an adaptive track selector and turns a Video's playback URL into an SS, DASH, HLS or progressive
 * media source. It then starts that source at a resume, saved or default position. Player events,
 * view controls, smart-watch actions, local routing actions and the "soundEnabled" preference are
 * mapped onto pause, resume, seek, caption and audio-track changes, and onto jump/next/previous
 * navigation whose result goes back to the host through OnVideoListener. Callers build it, call
 * setUpPlayerView, then setCurrentVideo and openVideo, and call destroy last. Watched time, saved
 * position and the navigation guard are fields shared by these paths.
 */
package com.prinorix.playback.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.Interaction;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.OnLocalRoutingListener;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.playback.VideoSizeFormat;
import com.prinorix.playback.player.AbstractPlaybackControl;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.StringUtils;
import com.prinorix.video.EventLogger;
import com.prinorix.video.LoadMiniCoverTask;
import com.prinorix.video.PlaybackProgressTracker;
import com.prinorix.video.PlayerView;
import com.prinorix.video.SmartWatchReceiver;
import com.prinorix.video.VRSensor;
import com.prinorix.video.VideoDebugTextHelper;
import com.prinorix.web.RequestHelper;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.OptionalInt;
import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Listens to the player, the view's controls and timeline, the smart-watch receiver, the
 * mini-cover loader, local routing and shared preferences, and registers itself with each of them
 * in the constructor, initPlayer and initPlayerView.
 */
class VideoHelper implements Player.EventListener,
        PlayerView.PlayerTimelineListener,
        AbstractPlaybackControl.PlaybackControlsListener,
        PlayerView.PlaybackHomeActionListener,
        SmartWatchReceiver.ActionListener,
        LoadMiniCoverTask.LoadCoverCallback,
        OnLocalRoutingListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * One meter for all instances; it goes to the player builder and to data source factories
     * built with useBandwidthMeter true.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private static final ExoTrackSelection.Factory ADAPTIVE_FACTORY = new AdaptiveTrackSelection.Factory();

    /**
     * Installed as the process-wide CookieHandler by the constructor; ACCEPT_ORIGINAL_SERVER keeps
     * only cookies whose domain matches the server that sent them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    /**
     * Upper bound for playbackRetries in onActionError; a source error arriving with 3 retries
     * already used goes to the final error branch.
     */
    private static final int MAX_COUNT_PLAYBACK_RETRIES = 3;
    /**
     * Used as renderer indexes for getTrackGroups, setRendererDisabled and setSelectionOverride,
     * so they name a renderer position, not a C track type.
     */
    private static final int TRACK_AUDIO = 1;
    private static final int TRACK_TEXT = 2;


    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private Context context;
    private DefaultTrackSelector trackSelector;
    private PlayerView playerView;

    /**
     * Set only by onPlayerStateChanged: true when the state is READY and playWhenReady is set.
     */
    private boolean isPlaying = false;
    /**
     * Set by onActionPause and cleared by onActionPlay; openVideo leaves the player paused while
     * it is true.
     */
    private boolean pausedByClick = false;
    /**
     * Written by buildMediaSource from the inferred content type and sent with view counts and
     * with jump/next/previous requests.
     */
    private String deliveryFormat = "hls";
    /**
     * startVideo switches it to h265 for 4K-capable videos; nothing in this class sets it back to
     * h264.
     */
    private String videoEncoding = "h264";
    /**
     * Set by setCurrentVideo and consumed by openVideo, which runs a full startVideo only while it
     * is true.
     */
    private boolean needToRestartPlayer = true;
    /**
     * Written by onTimelineChanged; when true, startVideo prepares without resetting and seeks to
     * the position saved by releasePlayer.
     */
    private boolean isTimelineStatic;
    /**
     * Makes videoComplete notify the listener once; startVideo and setVideoCompleted clear it.
     */
    private boolean videoCompleted;

    private Video currentVideo;
    private SimpleExoPlayer player;
    private Bitmap miniVideoCover;
    private VideoHelper.OnVideoListener onVideoListener;
    /**
     * Window index and position saved by releasePlayer; the position is C.TIME_UNSET when the
     * timeline was empty or not seekable.
     */
    private int playerWindow;
    private long playerPositionMillis;
    private VideoDebugTextHelper debugViewHelper;
    private SmartWatchReceiver smartWatchReceiver;
    /**
     * Navigation guard: jump, previous and next set it and return early while it is set; only the
     * load callbacks clear it.
     */
    private boolean isNewEpisodeIsLoading;
    private Handler mainHandler;
    /**
     * Reused scratch object for Timeline.getWindow calls.
     */
    private Timeline.Window window;
    private DataSource.Factory mediaDataSourceFactory;
    private EventLogger eventLogger;
    private DrmSessionManager drmSessionManager;

    /**
     * Starts true; releasePlayer copies the player's playWhenReady into it, and startVideo can
     * only lower it.
     */
    private boolean shouldAutoPlay;
    /**
     * Both hold seconds and are written only by onActionVideoComplete.
     */
    private long lastDurationSec;
    private long lastAccessedSec;
    /**
     * Count of source-error restarts; releasePlayer and the final branch of onActionError reset
     * it.
     */
    private int playbackRetries = 0;
    /**
     * True from the moment jump/next/previous starts until startVideo runs again.
     */
    private Boolean changingContent = false;
    /**
     * Survives across videos: startVideo turns the text renderer off unless a caption language was
     * chosen earlier.
     */
    private boolean captionsEnabled = false;

    /**
     * Wall-clock milliseconds when playback last became active; 0 means no span is being timed.
     */
    long elapsedTimeStamp = 0;
    /**
     * Active playback time, in half-second steps, added by incrementElapsedTime.
     */
    private float elapsedTimeSeconds;

    /**
     * Enabled by startVideo only for 360 videos; started on start and resume, stopped on pause and
     * destroy.
     */
    private final VRSensor vrSensor = new VRSensor();

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the sound key matters here; a missing value counts as sound on, so the player is
        // unmuted.
        if ("soundEnabled".equals(key)) {
            boolean soundEnabled = sharedPreferences.getBoolean(key, true);
            mutePlayer(!soundEnabled);
        }
    }

    /**
     * Callbacks into the host screen for state changes, navigation results, completion and UI
     * buttons; every call site in this class checks the field for null except
     * showAudioAdsBackgroundToast.
     */
    interface OnVideoListener {
        void onTimeLineChanged(long value);

        void onHomePressed();

        void onUpdatedVideoState(boolean shouldPlay);

        void onZoomPressed();

        void onMinimizeButtonPressed();

        void openByJump(Video video);

        void onVideoComplete();

        void requestAudioFocus();

        void showAudioAdsBackgroundToast();
    }

    /**
     * Builds the player at once without DRM; initDRMSessionManager can later replace it with a
     * DRM-aware one.
     */
    VideoHelper(Context context, OnVideoListener onVideoListener) {
        Timber.d(" VideoHelper");
        this.context = context;
        this.onVideoListener = onVideoListener;
        this.elapsedTimeSeconds = 0;
        videoCompleted = false;

        mainHandler = new Handler();
        window = new Timeline.Window();
        shouldAutoPlay = true;
        // Built before any player exists, because buildMediaSource reads this field for every
        // media source.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // The receiver has to exist before onUiStart, which registers it.
        smartWatchReceiver = new SmartWatchReceiver();
        SharedPreffUtils.registerMenuListener(this);
        onUiStart();

        initPlayer(null);
    }

    /**
     * Tears down in the reverse order of the constructor: the routing listener, UI session and
     * watch receiver, the preference listener and the sensor go first. The player is released
     * while context is still set, and the playing item is cleared last.
     */
    void destroy() {
        Timber.d(" destroy");
        RoutingManager.setLocalRoutingListener(null);
        onUiStop();
        SharedPreffUtils.unRegisterMenuListener(this);
        vrSensor.stop();
        releasePlayer();
        context = null;
        onVideoListener = null;
        PlayingContentLiveData.instance().setCurrentItem(null);
    }

    /**
     * Does nothing when a player already exists, so a DRM manager passed in takes effect only
     * after the player was released and set to null. The routing listener is registered again on
     * every call.
     */
    void initPlayer(DrmSessionManager drmSessionManager) {
        Timber.i("initialize player %b", Objects.isNull(player));
        RoutingManager.setLocalRoutingListener(this);
        if (Objects.isNull(player)) {
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            // Stored for buildMediaSource, which hands it to every media source factory; the
            // player builder itself does not get it.
            this.drmSessionManager = drmSessionManager;
            player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector)
                    .setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();
            // The cue timer reads the player on its own thread; ExoPlayer 2.14 throws there unless told not to.
            player.setThrowsWhenUsingWrongThread(false);
            // This class receives the player events; EventLogger gets analytics callbacks with
            // access to the same track selector.
            player.addListener(this);
            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);

        }
    }

    /**
     * Needs currentVideo, playerView and player to be non-null, as all three are dereferenced
     * without checks. It attaches the player, prepares the media source and chooses the start
     * position. It applies the caption and encoding state, then loads the mini cover for the
     * watch.
     */
    void startVideo() {
        Timber.d(" startVideo");
        videoCompleted = false;
        changingContent = false;
        vrSensor.setEnabled(currentVideo.is360Video());
        vrSensor.start(playerView.getContext(), playerView);
        PlaybackProgressTracker.applyWatchedStateForObject(currentVideo);
        PlayingContentLiveData.instance().setCurrentItem(currentVideo);
        playerView.setPlayer(player, currentVideo);
        playerView.showPauseOverlayOnLoad();
        playerView.showLoadingLayout();

        // Example: a theme count of 3, an overlay already viewed once and at least one loop cue
        // make isCueHelpNotViewed true, so the video is prepared paused. A theme without a count
        // gives 0, which never blocks autoplay.
        long cuesHelpOverlayViewedCount = SharedPreffUtils.getCuesHelpOverlayCountViewed();
        int cuesHelpOverlayShowCount =  ConfigurationManager.getTheme().map(Theme::getCuesHelpOverlayShowCount).orElse(0);

        boolean isCueHelpNotViewed = ContentManager.getInstance().getLoopCuesStream().count() > 0  &&
                cuesHelpOverlayViewedCount < cuesHelpOverlayShowCount;

        shouldAutoPlay = shouldAutoPlay && !isCueHelpNotViewed;
        player.setPlayWhenReady(shouldAutoPlay);
        // Volume follows the stored sound preference on every start, because mutePlayer has no
        // effect while no player exists.
        mutePlayer(!SharedPreffUtils.getMenuPrefs("soundEnabled", true));

        boolean isLiveOrLinear = (currentVideo != null) &&
            (currentVideo.isLive() || isLinearVideo(currentVideo));

        // The container override, when present, decides the source type in place of the URL's file
        // extension.
        MediaSource mediaSource = buildMediaSource(Uri.parse(currentVideo.getPlaybackUrl()), currentVideo.getVideoContainerOverride());
        // Both reset flags are false for a static timeline, so position and state survive the
        // prepare and the seek below decides where playback starts.
        player.prepare(mediaSource, !isTimelineStatic, !isTimelineStatic);
        // This branch depends on isTimelineStatic as last set by onTimelineChanged and on
        // playerWindow and playerPositionMillis as last saved by releasePlayer.
        if (isTimelineStatic) {
            if (playerPositionMillis == C.TIME_UNSET) {
                Timber.d("Seek player to default position");
                player.seekToDefaultPosition(playerWindow);
            } else {
                Timber.d("Seek player to last position");
                player.seekTo(playerWindow, playerPositionMillis);
            }
        } else {
            // Live and linear videos start at the window's default position. Other videos resume
            // from the stored last-watched position, and the resumed-video event is logged
            // whatever that position is.
            if (isLiveOrLinear) {
                Timber.d("Seek player to default position");
                player.seekToDefaultPosition(playerWindow);
            } else {
                player.seekTo(playerWindow, currentVideo.getLastWatchedMillis());
                AnalyticsManager.logEvent(R.string.event_resumed_video);
            }
        }

        // Turns the text renderer off and drops any override at that renderer index unless
        // onClosedCaptionsChanged enabled captions before.
        if (!captionsEnabled) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(TRACK_TEXT, true)
                    .clearSelectionOverrides(TRACK_TEXT));
        }

        if (Objects.nonNull(onVideoListener)) {
            onVideoListener.onUpdatedVideoState(isPlaying());
        }

        if (currentVideo.isSupport4K()) {
            videoEncoding = "h265";
        }

        // The cover loads asynchronously; onEpisodeMiniCoverLoaded stores it and pushes it to the
        // watch.
        String thumbnailUrl = currentVideo.getThumbnailUrl();
        if (thumbnailUrl != null) {
            new LoadMiniCoverTask(thumbnailUrl, this)
                    .execute();
        }
    }

    /**
     * Runs on every way out of a video: home, completion and switching to jumped, next or previous
     * content.
     */
    private void onVideoClosed() {
        Timber.d(" onVideoClosed");
        ContentManager.getInstance().clearPollSubmission();
        tryResetFreeToPlay();
    }

    void setVideoCompleted(boolean videoCompleted) {
        Timber.d(" setVideoCompleted %s", videoCompleted);
        this.videoCompleted = videoCompleted;
    }

    boolean isVideoCompleted() {
        return videoCompleted;
    }

    /**
     * Does nothing without a player; releasePlayer stops the helper through stopDebugTextView.
     */
    void setUpDebugTextView(TextView textView, String masterUrl) {
        if (Objects.nonNull(player)) {
            debugViewHelper = new VideoDebugTextHelper(player, textView, masterUrl);
            debugViewHelper.start();
        }
    }

    /**
     * Besides clearing playWhenReady, it disables the video renderer. Resume paths that start from
     * pausePlayer re-enable it before resuming, as openVideo and onRouteLocalToPlay do.
     */
    void pausePlayer() {
        Timber.d("pause");
        if (Objects.nonNull(player)) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
            enableVideoTrackRenderer(false);
            vrSensor.stop();
        }
    }

    /**
     * Changes only the first video renderer found; with no track selector or no video renderer
     * nothing changes.
     */
    private void enableVideoTrackRenderer(boolean enable) {
        Timber.d("Enable video renderer %s", enable);
        DefaultTrackSelector defaultTrackSelector = getTrackSelector();
        if (defaultTrackSelector != null) {
            getVideoRendererIndex().ifPresent(rendererIndex ->
                    defaultTrackSelector.setParameters(
                            defaultTrackSelector.buildUponParameters()
                                    .setRendererDisabled(rendererIndex, !enable)
                                    .build()));
        }
    }

    /**
     * Scans renderers by index and returns the first whose type is video, or empty when there is
     * no player.
     */
    private OptionalInt getVideoRendererIndex() {
        if (player == null) {
            return OptionalInt.empty();
        }
        return IntStreams.range(0, player.getRendererCount())
                .filter(index -> player.getRendererType(index) == C.TRACK_TYPE_VIDEO)
                .findFirst();
    }

    /**
     * Audio content with cues shows a background-ads toast for non-premium users before playback
     * resumes. It needs playerView to be set, as the sensor is started with its context.
     */
    void resumePlayer() {
        Timber.d("resume");
        boolean isNeedToShowAudioOverlay = isCurrentAudioContent() && Objects.nonNull(currentVideo) &&
                currentVideo.hasCues() && !UserInfoLiveData.isPremiumUser();
        if (isNeedToShowAudioOverlay) {
            onVideoListener.showAudioAdsBackgroundToast();
        }
        if (Objects.nonNull(player)) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
            vrSensor.start(playerView.getContext(), playerView);
        }
    }

    boolean isCurrentAudioContent(){
        return ObjectType.AUDIO.isTypeFor(currentVideo);
    }

    /**
     * Example: override "m3u8" becomes ".m3u8", which infers TYPE_HLS and sets deliveryFormat to
     * "hls". Without an override, "master.mpd" as the last path segment gives DASH. A name that
     * matches no streaming type gives TYPE_OTHER and a progressive source labelled "mp4".
     */
    private MediaSource buildMediaSource(Uri uri, String videoContainerOverride) {
        @C.ContentType int type = Util.inferContentType(
                !TextUtils.isEmpty(videoContainerOverride) ?
                        "." + videoContainerOverride :
                        uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_SS:
                deliveryFormat = "sl";
                // Chunks load through the metered factory, while the manifest loads through a
                // factory built without the bandwidth meter.
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
            case C.TYPE_DASH:
                deliveryFormat = "mpd";
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
            case C.TYPE_HLS:
                deliveryFormat = "hls";
                return createHlsMediaSource(uri);
            case C.TYPE_OTHER:
                deliveryFormat = "mp4";
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory,
                        new DefaultExtractorsFactory()).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
            // Any content type not listed above throws, so the caller of startVideo sees the
            // exception.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * The flag lets the TS reader take non-IDR frames as keyframes. The true argument makes the
     * extractor expose CEA-608 captions even when the playlist does not declare them.
     */
    private HlsMediaSource createHlsMediaSource(Uri uri) {
        HlsMediaSource source;
        source = new HlsMediaSource.Factory(mediaDataSourceFactory)
                .setExtractorFactory(new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true))
                .setDrmSessionManager(drmSessionManager).createMediaSource(uri);

        return source;
    }

    /**
     * Passing null instead of the shared meter keeps those transfers out of the bandwidth
     * estimate.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return App.getInstance().buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Saves playWhenReady, window and position before releasing, so a later startVideo on a static
     * timeline can continue from them. The position is kept only when the timeline is non-empty
     * and the current window is seekable. Player, track selector and logger are set to null
     * afterwards, so any later use needs initPlayer first.
     */
    private void releasePlayer() {
        Timber.d("releasePlayer");

        playbackRetries = 0;
        if (Objects.nonNull(player)) {
            stopDebugTextView();
            shouldAutoPlay = player.getPlayWhenReady();
            playerWindow = player.getCurrentWindowIndex();
            playerPositionMillis = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty() && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPositionMillis = player.getCurrentPosition();
            }
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
        if (Objects.nonNull(playerView)) {
            playerView.removeMessages();
        }
    }

    void stopDebugTextView() {
        if (Objects.nonNull(debugViewHelper)) {
            debugViewHelper.stop();
            debugViewHelper = null;
        }
    }

    /**
     * Sends only when player, video, view and receiver all exist. The cover may still be null
     * before the mini cover finishes loading, and duration and position are in milliseconds.
     */
    private void updateSmartWatchState() {
        Timber.d("updateSmartWatchState");
        if (Objects.nonNull(player) && Objects.nonNull(currentVideo) &&
                Objects.nonNull(playerView) && Objects.nonNull(smartWatchReceiver)) {
            smartWatchReceiver.sendUpdateState(
                    context,
                    playerView.isPlayerPrepared(),
                    player.getPlayWhenReady(),
                    currentVideo.getName(),
                    miniVideoCover,
                    player.getDuration(),
                    player.getCurrentPosition()
            );
        }
    }

    /**
     * getData may throw DataRequestException, which is caught below. The player is paused before
     * the type check, so a non-video result leaves playback paused. In the Video branch the
     * timeline listener stays detached here, and the host receives the new video through
     * openByJump.
     */
    private void onNextContentLoaded(ContentResponseContainer<CODESContentObject> response) {
        Timber.d("onNextContentLoaded");
        try {
            // An empty or non-video result logs a warning, clears isNewEpisodeIsLoading and
            // attaches the timeline listener again, so navigation stays possible.
            Optional<CODESContentObject> wrapper = response.getData().getFirstItem();
            wrapper.ifPresentOrElse(item -> {
                pausePlayer();
                if (item instanceof Video) {
                    Video video = (Video) item;
                    onVideoClosed();
                    if (onVideoListener != null) {
                        onVideoListener.openByJump(video);
                    }
                    isNewEpisodeIsLoading = false;
                } else {
                    Timber.w("wrong type for change content");
                    isNewEpisodeIsLoading = false;
                    setTimeLineListener(this);
                }
            }, () -> {
                Timber.w("couldn't obtain next episode to watch");
                isNewEpisodeIsLoading = false;
                setTimeLineListener(this);
            });
        } catch (DataRequestException ex) {
            Timber.e(ex, "Failed to load next episode");
            isNewEpisodeIsLoading = false;
            setTimeLineListener(this);
        }
    }

    /**
     * Same as the Video branch of onNextContentLoaded, used when a linear neighbour is already
     * present in the segments data, so no request is made.
     */
    private void onNextContentPreLoaded(Video item) {
        Timber.d("onNextContentPreLoaded");
        pausePlayer();
        onVideoClosed();
        if (onVideoListener != null) {
            onVideoListener.openByJump(item);
        }
        isNewEpisodeIsLoading = false;
    }

    /**
     * Needs both the "linear" video type and the linear player switch; a null item gives false.
     */
    private static boolean isLinearVideo(Video item) {
        return item != null &&
                item.checkVideoType("linear") &&
                VideoServiceLiveData.instance().isLinearPlayerEnabled();
    }

    Video getCurrentVideo() {
        Timber.d("getCurrentVideo %s", currentVideo);
        return currentVideo;
    }

    /**
     * Paired with onUiStop: the constructor starts the analytics session and registers the watch
     * receiver, and destroy undoes both.
     */
    private void onUiStart() {
        Timber.d("onUIStart");
        AnalyticsManager.onStartSession(context);
        smartWatchReceiver.register(context, this);
    }

    private void onUiStop() {
        Timber.d("onUIStop");
        AnalyticsManager.onEndSession(context);
        smartWatchReceiver.unregister(context);
    }

    /**
     * Passing the view already in use returns at once, so listeners and size format are not
     * applied again. Otherwise the player is moved from the old view to the new one before the new
     * view is set up.
     */
    void setUpPlayerView(PlayerView playerView, int videoSizeFormat) {
        Timber.d("setUpPlayerView");
        if (playerView == this.playerView) {
            return;
        }

        switchTargetView(player, this.playerView, playerView);
        initPlayerView(playerView, videoSizeFormat);

    }

    void updateVideoSizeFormat(int videoSizeFormat) {
        Timber.d("updateVideoSizeFormat %s", videoSizeFormat);
        if (playerView != null) {
            playerView.updateVideoSizeFormat(videoSizeFormat);
        }
    }

    /**
     * Only records the video; nothing plays until openVideo, which restarts the player because of
     * needToRestartPlayer.
     */
    void setCurrentVideo(Video video) {
        Timber.d("setCurrentVideo %s", video);
        currentVideo = video;
        needToRestartPlayer = true;
    }

    /**
     * The video renderer is enabled first, even without a video, to undo a pausePlayer. A new
     * video gets a full startVideo. Otherwise playback resumes unless the user paused by click:
     * after a system pause it resumes, after onActionPause it stays paused.
     */
    void openVideo() {
        Timber.d("openVideo %s", currentVideo);
        enableVideoTrackRenderer(true);
        if (currentVideo == null) {
            return;
        }
        if (needToRestartPlayer) {
            needToRestartPlayer = false;
            startVideo();
        } else {
            if (!pausedByClick) {
                resumePlayer();
            }
        }
    }

    /**
     * A null view is ignored and the previous view is kept. This class becomes the view's
     * controls, home and timeline listener.
     */
    private void initPlayerView(PlayerView playerView, int videoSizeFormat) {
        Timber.d("initPlayerView");
        if (playerView != null) {
            this.playerView = playerView;

            playerView.requestFocus();
            this.playerView.setControlsListener(this);
            this.playerView.setHomeActionListener(this);
            setTimeLineListener(this);
            this.playerView.updateVideoSizeFormat(videoSizeFormat);

        }

    }

    long getLastDurationSec() {
        Timber.d("getLastDurationSec %s", lastDurationSec);
        return lastDurationSec;
    }

    long getLastAccessedSec() {
        Timber.d("getLastAccessedSec %s", lastAccessedSec);
        return lastAccessedSec;
    }

    boolean isPlaying() {
        Timber.d("isPlaying %s", isPlaying);
        return isPlaying;
    }

    /**
     * The old view is detached with nulls before the new one is given the player and current
     * video, so only one view renders the player.
     */
    private void switchTargetView(SimpleExoPlayer player, PlayerView oldTargetView, PlayerView newTargetView) {
        if (oldTargetView == newTargetView) {
            return;
        }
        if (oldTargetView != null) {
            oldTargetView.setPlayer(null, null);
        }
        if (newTargetView != null) {
            newTargetView.setPlayer(player, currentVideo);
        }
    }

    /**
     * Position in milliseconds goes both to the persisted progress and to the live data for the
     * playing item.
     */
    private void updateGlobalEpisodeState() {
        Timber.d("updateGlobalEpisodeState");
        if (Objects.nonNull(player) && Objects.nonNull(currentVideo)) {
            long playerPosition = player.getCurrentPosition();
            PlaybackProgressTracker.storePlaybackProgress(currentVideo, playerPosition);
            PlayingContentLiveData.instance().updateLastWatchedMillis(playerPosition);
        }
    }

    private void tryResetFreeToPlay() {
        Timber.d("tryResetFreeToPlay");
        if (VideoServiceLiveData.instance().isShouldResetFreeToPlay()) {
            VideoServiceLiveData.instance().resetFreeToPlay(context);
        }
    }

    /**
     * Does nothing without a player. The watch update and progress save come before the view
     * report, which also folds in the elapsed time.
     */
    void saveStates() {
        if (Objects.nonNull(player)) {
            Timber.i("saveStates");
            updateSmartWatchState();
            updateGlobalEpisodeState();
            // While content is changing through jump, next or previous, views are not sent from
            // here, because changingContent stays true until the next video starts.
            updateGlobalEpisodeViews(!changingContent);
        }
    }

    /**
     * Live videos are reported as position 0 of 120 seconds, so they always pass the
     * remaining-time check. Example: position 599 s of 600 s leaves 1 second, so neither views nor
     * the finished event are sent, while 300 s of 600 s sends both. The elapsed-time fold below
     * also stops the timer until onPlayerStateChanged next reports playing.
     */
    private void updateGlobalEpisodeViews(Boolean trackViews) {
        Timber.d("updateGlobalEpisodeViews");
        if (Objects.nonNull(player)) {
            int currentTime = (int) TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition());
            int totalTime = (int) TimeUnit.MILLISECONDS.toSeconds(player.getDuration());

            if (Objects.nonNull(currentVideo) && currentVideo.isLive()) {
                totalTime = 120;
                currentTime = 0;
            }

            incrementElapsedTime();
            if (totalTime - currentTime > 1) {
                if (trackViews && Objects.nonNull(App.graph().apiClient()) && Objects.nonNull(currentVideo)) {
                    App.graph().apiClient().incrementViews(currentVideo, currentTime, (int) elapsedTimeSeconds, deliveryFormat, videoEncoding);
                }

                AnalyticsManager.logVideoFinished(currentTime, totalTime);
            }
        }
    }

    String getDeliveryFormat() {
        return deliveryFormat;
    }

    String getVideoEncoding() {
        return videoEncoding;
    }

    /**
     * With a player, a position in the last second of the duration is reported as -1: duration
     * 60000 and position 59500 give -1. Without a player the saved position is returned, or 0 when
     * none was saved.
     */
    long getPlayerPositionMillis() {
        long playerPosition;
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            if (playerPosition >= player.getDuration() - 1000) { // protected from edge case when video played to the end, but in exoplayer current position is not 0
                playerPosition = -1;
            }
        } else {
            Timber.d("playerPosition: %d", playerPositionMillis);
            playerPosition = playerPositionMillis;
            if (playerPositionMillis == C.TIME_UNSET) {
                playerPosition = 0;
            }
        }
        return playerPosition;
    }

    /**
     * Does nothing without a scheme UUID. Properties come as flat key, value pairs; an odd
     * trailing element is ignored, so ["A","1","B"] gives {A=1}, and fewer than two elements give
     * no map. On success the current player is released directly, without releasePlayer saving its
     * position, and rebuilt with the DRM manager. An unsupported scheme only logs and keeps the
     * current player.
     */
    void initDRMSessionManager(UUID drmSchemeUuid, String drmLicenseUrl, String[] keyRequestPropertiesArray, String videoUrl) {
        if (Objects.nonNull(drmSchemeUuid)) {
            Timber.d("DRM: video url: %s", videoUrl);
            Timber.d("DRM: licence uuid: %s", drmSchemeUuid.toString());
            Timber.d("DRM: licence url: %s", drmLicenseUrl);
            Timber.d("DRM: licence request properties is null: %b", keyRequestPropertiesArray == null);

            Map<String, String> keyRequestProperties = null;
            if (Objects.nonNull(keyRequestPropertiesArray) && keyRequestPropertiesArray.length >= 2) {
                keyRequestProperties = new HashMap<>();
                for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                    keyRequestProperties.put(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
                }
            }
            try {
                DrmSessionManager drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl, keyRequestProperties);
                if (Objects.nonNull(player)) {
                    player.release();
                    player = null;
                }
                initPlayer(drmSessionManager);
            } catch (UnsupportedDrmException e) {
                Timber.e(e, "DRM Unsupported for file: %s", videoUrl);
            }
        }
    }

    /**
     * License requests go to drmLicenseUrl over an HTTP factory without the bandwidth meter, with
     * each property set as a request header. FrameworkMediaDrm.newInstance throws
     * UnsupportedDrmException when the device lacks the scheme.
     */
    private DrmSessionManager buildDrmSessionManager(UUID uuid, String drmLicenseUrl, Map<String, String> keyRequestProperties) throws UnsupportedDrmException {
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(drmLicenseUrl, false, buildHttpDataSourceFactory(false));
        if (Objects.nonNull(keyRequestProperties)) {
            for (Map.Entry<String, String> entry : keyRequestProperties.entrySet()) {
                drmCallback.setKeyRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return new DefaultDrmSessionManager(uuid, FrameworkMediaDrm.newInstance(uuid), drmCallback, null);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return App.getInstance().buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Rounds the span since elapsedTimeStamp to the nearest half second. Example: 2740 ms gives 27
     * tenths, 2.7 s, 5.4 half-units, rounded to 5, so 2.5 s is added; 2800 ms gives 2.8, 5.6, 6,
     * so 3.0 s. Resetting the stamp to 0 keeps a span from being counted twice.
     */
    private void incrementElapsedTime() {
        if (elapsedTimeStamp != 0) {
            long currentTimeDiff = System.currentTimeMillis() - elapsedTimeStamp;
            elapsedTimeSeconds += (float) (Math.round((int) (currentTimeDiff / 100) / 10f * 2) / 2.0);
            elapsedTimeStamp = 0;
        }
    }

    @Override
    public void onLoadingChanged(boolean b) {

    }

    @Override
    public void onRepeatModeChanged(int i) {

    }

    /**
     * A transition into playing starts timing a span, and any other reported state adds the span
     * timed so far. The host is told the new playing state each time.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Timber.d("onPlayerStateChanged %s, %s", playWhenReady, playbackState);
        isPlaying = playbackState == Player.STATE_READY && playWhenReady;
        if (isPlaying) {
            elapsedTimeStamp = System.currentTimeMillis();
        } else {
            incrementElapsedTime();
        }
        if (Objects.nonNull(onVideoListener)) {
            onVideoListener.onUpdatedVideoState(isPlaying());
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {

    }

    /**
     * Only logs; retry and recovery happen in onActionError, which the view calls.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Timber.w(e, "onPlayerError");

    }

    @Override
    public void onPositionDiscontinuity(int i) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * The last window decides: a live stream's dynamic window makes the timeline non-static, and
     * so does an empty timeline.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object o, int i) {
        isTimelineStatic = !timeline.isEmpty() && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
    }

    /**
     * A toast appears when renderers of a type exist but none of its tracks can play on this
     * device; a missing mapping skips both checks.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                DialogUtils.showLongToast(context, R.string.unsupported_video);
            }
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                DialogUtils.showLongToast(context, R.string.unsupported_audio);
            }
        }
    }

    /**
     * Called by the view with the position in milliseconds. When ContentManager wants a pause at
     * this position and the player is ready or buffering with playWhenReady set, the pause is
     * posted to the handler made in the constructor. Premium users are exempt for audio content.
     * For live videos, once the current epoch second passes a non-negative end time, videoComplete
     * runs on each tick. onVideoClosed repeats every time, while the host is notified once.
     */
    @Override
    public void onPlayerTimelineChanged(long positionMls) {
        if (ContentManager.getInstance().isNeedPausePlayer(positionMls) &&
                (player.getPlaybackState() == Player.STATE_READY
                        || player.getPlaybackState() == Player.STATE_BUFFERING)
                && player.getPlayWhenReady()) {
            if (isCurrentAudioContent()) {
                if (!UserInfoLiveData.isPremiumUser()) {
                    mainHandler.post(this::pausePlayer);
                }
            } else {
                mainHandler.post(this::pausePlayer);
            }
        }
        if (onVideoListener != null) {
            onVideoListener.onTimeLineChanged(positionMls);
        }

        if (playerView != null && currentVideo != null && currentVideo.isLive()) {
            int nowSecond = (int) (System.currentTimeMillis() / 1000);
            if (nowSecond < currentVideo.getLiveStartTime()
                    || nowSecond > currentVideo.getLiveEndTime() && currentVideo.getLiveEndTime() >= 0) {
                if (nowSecond > currentVideo.getLiveEndTime() && currentVideo.getLiveEndTime() >= 0) {
                    videoComplete();
                }
            }
        }
    }

    @Override
    public void onActionVideoReady() {
        Timber.i("SMART_WATCH: onActionVideoReady");
        updateSmartWatchState();
    }

    @Override
    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    @Override
    public Context getListenerContext() {
        return context;
    }

    /**
     * A null language or a language with no matching text group turns captions off and shows the
     * disabled toast; "fr" with only an "en" track ends there. A missing track mapping returns
     * without any change. A match picks the first group whose first format has that language,
     * case-insensitively, and selects track 0 of it. Seeking to the current position restarts
     * loading there with the new selection.
     */
    @Override
    public void onClosedCaptionsChanged(String closedCaptionsLang) {

        if (closedCaptionsLang != null) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(TRACK_TEXT);
            int trackIndex = -1;

            // Search for the correct track based on the language
            for (int i = 0; i < trackGroupArray.length; i++) {
                TrackGroup trackGroup = trackGroupArray.get(i);
                if (trackGroup == null) {
                    continue;
                }
                if (trackGroup.getFormat(0) == null) {
                    continue;
                }
                String language = trackGroup.getFormat(0).language;
                if (language != null && closedCaptionsLang.equalsIgnoreCase(language)) {
                    trackIndex = i;
                    break;
                }
            }
            if (trackIndex > -1) {
                trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(TRACK_TEXT, false));

                DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(
                        trackIndex,
                        0);
                trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(TRACK_TEXT, trackGroupArray, override));

                String selectedLanguage = StringUtils.getLanguageName(closedCaptionsLang);
                DialogUtils.showLongToast(context, selectedLanguage + " " + context.getString(R.string.closed_captions_enabled));
                captionsEnabled = true;
                player.seekTo(player.getCurrentPosition());
                return;
            }
        }
        captionsEnabled = false;
        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(TRACK_TEXT, true)
                .clearSelectionOverrides(TRACK_TEXT));
        DialogUtils.showLongToast(context, R.string.closed_captions_disabled);
        player.seekTo(player.getCurrentPosition());
    }

    /**
     * Matches an audio group the same way as captions, but a null language or no match changes
     * nothing and shows no toast. After a match playback seeks one second ahead: 42000 ms becomes
     * 43000 ms.
     */
    @Override
    public void onAudioTrackChanged(String audioTrackLang) {

        if (audioTrackLang != null) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(TRACK_AUDIO);
            int trackIndex = -1;

            // Search for the correct track based on the language
            for (int i = 0; i < trackGroupArray.length; i++) {
                TrackGroup trackGroup = trackGroupArray.get(i);
                if (trackGroup == null) {
                    continue;
                }
                if (trackGroup.getFormat(0) == null) {
                    continue;
                }
                String language = trackGroup.getFormat(0).language;
                if (language != null && audioTrackLang.equalsIgnoreCase(language)) {
                    trackIndex = i;
                    break;
                }
            }
            if (trackIndex > -1) {
                trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(TRACK_AUDIO, false));

                DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(
                        trackIndex,
                        0);
                trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(TRACK_AUDIO, trackGroupArray, override));

                String selectedLanguage = StringUtils.getLanguageName(audioTrackLang);
                DialogUtils.showLongToast(context, selectedLanguage + " " + context.getString(R.string.audio_track_enabled));
                player.seekTo(player.getCurrentPosition() + 1000);
            }
            return;
        }
    }

    @Override
    public void onActionJump() {
        jump();
    }

    @Override
    public void onActionPreviousVideo() {
        previous();
    }

    @Override
    public void onActionNextVideo() {
        next();
    }

    @Override
    public void onActionPause() {
        pausedByClick = true;
        Timber.i("SMART_WATCH: onActionPause");
        updateSmartWatchState();
    }

    @Override
    public void onActionPlay() {
        pausedByClick = false;
        Timber.i("SMART_WATCH: onActionPlay");
        updateSmartWatchState();
        if (Objects.nonNull(onVideoListener)) {
            onVideoListener.requestAudioFocus();
        }
    }

    /**
     * Offline wins first and routes to the offline screen. Renderer and unexpected errors only
     * pause. Source errors restart through startVideo up to 3 times, from the position startVideo
     * chooses rather than the failing one; the fourth goes on to the final branch. The final
     * branch logs the error stored on App, clears it, completes the video and resets the counter.
     */
    @Override
    public void onActionError(ExoPlaybackException error) {
        Timber.e("onActionError: %s", error.type);
        Timber.d("PlaybackState: %s, playWhenReady %s", player.getPlaybackState(), player.getPlayWhenReady());
        checkExoplayerError(error);
        if (!RequestHelper.isOnline()) {
            RoutingManager.routeToNav("offline");
            DialogUtils.showLongToast(context, context.getString(R.string.whoops_offline) + context.getString(R.string.check_connection));
        } else if (error.type == ExoPlaybackException.TYPE_RENDERER ||
                error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            pausePlayer();
        } else if (playbackRetries < MAX_COUNT_PLAYBACK_RETRIES && error.type == ExoPlaybackException.TYPE_SOURCE) {
            playbackRetries++;
            if (player != null) {
                startVideo();
            }
        } else {
            AnalyticsManager.logEvent(R.string.event_player_error_on_video, "url", App.getInstance().getPlayerErrorUrl());
            if (App.getInstance().getPlayerErrorPlaybackException() != null) {
                Timber.e(App.getInstance().getPlayerErrorPlaybackException(), "Player error on file: %s", App.getInstance().getPlayerErrorUrl());
                Timber.e(App.getInstance().getPlayerErrorPlaybackException(), "playerFailed [" + App.getInstance().getPlayerErrorTimingString() + "]");
            }
            App.getInstance().setPlayerErrorPlaybackException(null);
            App.getInstance().setPlayerErrorUrl(null);
            App.getInstance().setPlayerErrorTimingString(null);
            DialogUtils.showShortToast(context, R.string.error_opening_video);
            videoComplete();
            playbackRetries = 0;
        }
    }

    /**
     * Only English counts: true when some text group's first format has the language "en",
     * ignoring case. Without a track selector or mapping it returns false.
     */
    @Override
    public boolean getHasClosedCaptions() {
        DefaultTrackSelector trackSelector = this.trackSelector;
        if (trackSelector != null) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(TRACK_TEXT);
                for (int i = 0; i < trackGroupArray.length; i++) {
                    if (trackGroupArray.get(i) != null && trackGroupArray.get(i).getFormat(0) != null
                            && trackGroupArray.get(i).getFormat(0).language != null) {
                        if (trackGroupArray.get(i).getFormat(0).language.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onZoomPressed() {
        if (Objects.nonNull(onVideoListener)) {
            onVideoListener.onZoomPressed();
        }
    }

    @Override
    public void onMinimizeButtonPressed() {
        if (Objects.nonNull(onVideoListener)) {
            onVideoListener.onMinimizeButtonPressed();
        }
    }

    /**
     * Duration and position are stored in seconds for the host; without a player 30 and 0 are
     * used.
     */
    @Override
    public void onActionVideoComplete() {
        Timber.d("onActionVideoComplete");
        Timber.i("SMART_WATCH: onActionVideoComplete");
        updateSmartWatchState();

        if (player != null) {
            lastDurationSec = TimeUnit.MILLISECONDS.toSeconds(player.getDuration());
            lastAccessedSec = TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition());
        } else {
            lastDurationSec = 30;
            lastAccessedSec = 0;
        }
        videoComplete();
    }

    /**
     * Folds in the running span first, which also stops the timer, then truncates: 12.5 s gives
     * 12.
     */
    int getElapsedTimeSeconds() {
        incrementElapsedTime();
        return (int) elapsedTimeSeconds;
    }

    /**
     * onVideoClosed runs on every call. The host is notified only while videoCompleted is false,
     * and with no listener the flag stays unset.
     */
    private void videoComplete() {
        Timber.d("videoComplete");
        onVideoClosed();
        if (Objects.nonNull(onVideoListener) && !videoCompleted) {
            videoCompleted = true;
            onVideoListener.onVideoComplete();
        }
    }

    /**
     * Volume 0 mutes and 1 restores; without a player the call has no effect, and startVideo
     * applies the preference again.
     */
    private void mutePlayer(boolean mute) {
        if (player != null) {
            player.setVolume(mute ? 0.0f : 1.0f);
        }
    }

    @Override
    public void onActionHome() {
        Timber.d("onActionHome");
        home();
    }

    @Override
    public void onUpdateWatchVideoState() {
        Timber.i("SMART_WATCH: onUpdateWatchVideoState");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionPlay() {
        // Watch play, pause and rewind go through the view's own controls rather than the player.
        playerView.play();
        Timber.i("SMART_WATCH: onWatchActionPlay");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionPause() {
        playerView.pause();
        Timber.i("SMART_WATCH: onWatchActionPause");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionExit() {
        onActionHome();
    }

    @Override
    public void onWatchActionForward() {
        next();
    }

    @Override
    public void onWatchActionBackward() {
        previous();
    }

    @Override
    public void onWatchActionRewind() {
        playerView.rewind();
        Timber.i("SMART_WATCH: onWatchActionRewind");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionJump() {
        jump();
    }

    /**
     * The cover is kept for later watch updates, since updateSmartWatchState sends it each time.
     */
    @Override
    public void onEpisodeMiniCoverLoaded(Bitmap miniCover) {
        miniVideoCover = miniCover;
        Timber.i("SMART_WATCH: onEpisodeMiniCoverLoaded");
        updateSmartWatchState();
    }

    /**
     * The timeline listener is detached so cue pauses and position ticks stop while new content
     * loads. Progress is saved and changingContent set before the request. The load time is the
     * current position in seconds, or the video's duration when no player exists. Without a
     * current video or API client no request goes out and isNewEpisodeIsLoading stays set, so
     * later navigation returns early.
     */
    private void jump() {
        Timber.d("jump");
        // double click check
        if (isNewEpisodeIsLoading) {
            return;
        }
        isNewEpisodeIsLoading = true;

        setTimeLineListener(null);
        VideoServiceLiveData.instance().resetAutoPlays();

        updateGlobalEpisodeState();
        changingContent = true;
        if (context != null) {
            DialogUtils.showShortToast(context, R.string.toast_jump_episode);
        }
        if (currentVideo != null) {
            String loadTime = String.valueOf(currentVideo.getDuration());
            if (player != null) {
                long currentPosition = player.getCurrentPosition();
                loadTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(currentPosition));
            }

            if (App.graph() != null && App.graph().apiClient() != null) {
                App.graph().apiClient().getContentForJump(currentVideo, loadTime, deliveryFormat, videoEncoding, this::onNextContentLoaded);
            }
        }
    }

    /**
     * Returns right after setting the guard for a linear video in single-channel mode, leaving the
     * guard set. The toast appears only in full-screen formats. A linear video with a preloaded
     * previous segment switches at once; otherwise the API is asked, as in jump.
     */
    private void previous() {
        Timber.d("previous");
        // double click check
        if (isNewEpisodeIsLoading) {
            return;
        }
        isNewEpisodeIsLoading = true;

        if (isLinearVideo(currentVideo) && VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled()) {
            return;
        }

        setTimeLineListener(null);
        VideoServiceLiveData.instance().resetAutoPlays();

        updateGlobalEpisodeState();
        changingContent = true;
        if (playerView != null && VideoSizeFormat.fullScreenMode(playerView.getVideoSizeFormat())) {
            DialogUtils.showShortToast(context, isLinearVideo(currentVideo) ?
                    R.string.toast_previous_channel : R.string.toast_previous_episode);
        }
        Video previousVideo = Optional.ofNullable(VideoSegmentsLiveData.instance().getValue())
                .map(VideoSegmentsLiveData.SegmentsData::getPrevious).orElse(null);
        if (isLinearVideo(currentVideo) && previousVideo != null) {
            onNextContentPreLoaded(previousVideo);
        } else if (currentVideo != null) {
            String loadTime = String.valueOf(currentVideo.getDuration());
            if (player != null) {
                long currentPosition = player.getCurrentPosition();
                loadTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(currentPosition));
            }

            if (App.graph() != null && App.graph().apiClient() != null) {
                App.graph().apiClient().getPreviousContent(currentVideo, loadTime, deliveryFormat, videoEncoding, this::onNextContentLoaded);
            }
        }
    }

    /**
     * Mirrors previous, using the next segment and the next-content request.
     */
    private void next() {
        Timber.d("next");
        // double click check
        if (isNewEpisodeIsLoading) {
            return;
        }
        isNewEpisodeIsLoading = true;

        if (isLinearVideo(currentVideo) && VideoServiceLiveData.instance().isLinearPlayerSingleChannelEnabled()) {
            return;
        }

        setTimeLineListener(null);
        VideoServiceLiveData.instance().resetAutoPlays();

        updateGlobalEpisodeState();
        changingContent = true;
        if (playerView != null && VideoSizeFormat.fullScreenMode(playerView.getVideoSizeFormat())) {
            DialogUtils.showShortToast(context, isLinearVideo(currentVideo) ?
                    R.string.toast_next_channel : R.string.toast_next_episode);
        }
        Video nextVideo = Optional.ofNullable(VideoSegmentsLiveData.instance().getValue())
                .map(VideoSegmentsLiveData.SegmentsData::getNext).orElse(null);
        if (isLinearVideo(currentVideo) && nextVideo != null) {
            onNextContentPreLoaded(nextVideo);
        } else if (currentVideo != null) {
            String loadTime = String.valueOf(currentVideo.getDuration());
            if (player != null) {
                long currentPosition = player.getCurrentPosition();
                loadTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(currentPosition));
            }

            if (App.graph() != null && App.graph().apiClient() != null) {
                App.graph().apiClient().getNextContent(currentVideo, loadTime, deliveryFormat, videoEncoding, this::onNextContentLoaded);
            }
        }
    }

    /**
     * Null detaches this class from position ticks; a missing view makes the call a no-op.
     */
    private void setTimeLineListener(PlayerView.PlayerTimelineListener listener) {
        PlayerView playerView = this.playerView;
        if (playerView != null) {
            playerView.setPlayerTimelineListener(listener);
        }
    }

    /**
     * States are saved first, while the player still exists, then the close hooks run and the host
     * handles leaving.
     */
    private void home() {
        Timber.d("home");
        saveStates();
        onVideoClosed();
        if (Objects.nonNull(onVideoListener)) {
            onVideoListener.onHomePressed();
        }
    }

    /**
     * Every cue package is cast to Interaction, so a package of another type throws
     * ClassCastException. Tapping a chip routes its action through RoutingManager.
     */
    public void setUpInteractionLayout(Cue cue) {
        if (playerView != null) {
            List<Interaction> interactionList = StreamSupport.stream(cue.getPackages())
                    .map(object -> (Interaction) object).collect(Collectors.toList());
            playerView.setUpInteractionLayout(interactionList, interactionChip -> RoutingManager.route(interactionChip.getAction()));
        }
    }

    /**
     * A negative duration rewinds. The target has to lie strictly between 0 and the duration,
     * otherwise nothing happens: position 5000 with duration -10000 gives -5000 and is ignored,
     * not clamped to 0.
     */
    void seekForward(long duration) {
        Timber.d("seekForward %s", duration);
        if (player != null) {
            long newPosition = player.getCurrentPosition() + duration;
            if (newPosition > 0 && newPosition < player.getDuration()) {
                player.seekTo(newPosition);
            }
        }
    }

    /**
     * Seeks to an absolute position in milliseconds with no bounds check.
     */
    @Override
    public void onRouteLocalToSeek(long position) {
        Timber.d("onRouteLocalToSeek %s", position);
        if (Objects.nonNull(player)) {
            player.seekTo(position);
        }
    }

    @Override
    public void onRouteLocalToClose() {
        Timber.d("onRouteLocalToClose");
        home();
    }

    /**
     * Pauses before completing, so playback stops even if the host was already notified and
     * videoComplete skips the notification.
     */
    @Override
    public void onRouteLocalToFinish() {
        Timber.d("onRouteLocalToFinish");
        pausePlayer();
        videoComplete();
    }

    /**
     * Re-enables the video renderer that pausePlayer turned off before resuming.
     */
    @Override
    public void onRouteLocalToPlay() {
        Timber.d("onRouteLocalToPlay");
        enableVideoTrackRenderer(true);
        resumePlayer();
    }

    @Override
    public void onRouteLocalToPause() {
        Timber.d("onRouteLocalToPause");
        pausePlayer();
    }

    @Override
    public void onRouteLocalToJump() {
        jump();
    }

    @Override
    public void onRouteLocalToNext() {
        next();
    }

    @Override
    public void onRouteLocalToPrevious() {
        previous();
    }

    @Override
    public void onRouteLocalToRewind() {
        if (playerView != null) {
            playerView.rewind();
        }
    }

    /**
     * Each branch reads the exception that matches the error type, so the typed getters are never
     * called for another type.
     */
    private static void checkExoplayerError(ExoPlaybackException error) {
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Timber.e("Exoplayer source error %s", error.getSourceException().getMessage());
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                Timber.e("Exoplayer renderer error %s", error.getRendererException().getMessage());
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Timber.e("Exoplayer unexpected error %s", error.getUnexpectedException().getMessage());
                break;
            default:
                Timber.e("Exoplayer unknown error");
                error.printStackTrace();
                break;
        }
    }
}
