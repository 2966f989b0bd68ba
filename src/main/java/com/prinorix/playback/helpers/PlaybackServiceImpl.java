/*
 * Runs video playback as an Android service that other components start, stop or bind to, and it
 * switches the screen between the main video, cue-driven ads, polls, product offers and
 * end-of-video suggestions. Intents and media-session buttons feed handleIntentAction, and a new
 * video goes through setCurrentVideo and then startPlayback, which either loads cues first or
 * opens the video. VideoHelper, CuesHelper and VideoSuggestionsHelper report back through the
 * listener methods here, and each switch is stored in currentPlaybackItem and pushed to the
 * optional PlaybackListener. The notification and media session are refreshed on playback,
 * background and action changes, and countBounds decides what to pause when the last client
 * unbinds.
 */
package com.prinorix.playback.helpers;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.BackgroundPlaybackLifeCycleCallback;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.CueRequest;
import com.prinorix.entity.cues.Loop;
import com.prinorix.entity.cues.ad.Ad;
import com.prinorix.livedata.PlayingContentLiveData;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoSegmentsLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ApiClient;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.content.DataContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.playback.helpers.cue.CuesHelper;
import com.prinorix.playback.player.PlaybackControlView;
import com.prinorix.playback.service.AdsService;
import com.prinorix.playback.service.SuggestService;
import com.prinorix.playback.service.VideoService;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.notifications.NotificationUtils;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class PlaybackServiceImpl extends Service implements AdsService, VideoService, SuggestService, VideoSuggestionsHelper.SuggestionListener,
        VideoHelper.OnVideoListener, CuesHelper.OnCuesListener, OnAppBackgroundListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * What the UI is showing at a given moment, held in currentPlaybackItem and sent to
     * PlaybackListener.onUpdatedCurrentItem. The ADS_* values come from cue handling, SUGGESTIONS
     * from the end-of-video flow, and POLL and PRODUCT_OFFERING from cue callbacks.
     */
    public enum PlaybackItem {
        ADS_LOADING,
        ADS_VIDEO,
        ADS_STATIC,
        ADS_VAST,
        ADS_OP_VIDEO,
        VIDEO,
        SUGGESTIONS,
        POLL,
        PRODUCT_OFFERING
    }

    /**
     * Callbacks to the bound UI, set through setPlaybackListener and held as an Optional, so every
     * call site is a no-op while no UI is attached.
     */
    public interface PlaybackListener {

        void onUpdatedCurrentItem(PlaybackItem currentItem);

        void onVideoUpdated(Video video);

        void onUpdateVideoSize();

        void onMinimizePressed();

        void goHome();

        void routeReference(CODESContentObject codesContentObject);

        void onUpdateVideoState(boolean isPlaying);
    }

    /**
     * Bundle keys read by handleIntentArguments from the KEY_ARGUMENTS extra that startPlaying
     * packs.
     */
    public static final String KEY_DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String KEY_DRM_LICENSE_URL = "drm_license_url";
    public static final String KEY_DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    /**
     * Request id passed to sendGeneralAsyncRequest when a URL-based cue log is sent; it comes back
     * in the receiver callbacks.
     */
    public static final int CUE_LOG_REQUEST_CODE = 1027;

    private static final String KEY_VIDEO = "key_video";
    private static final String KEY_ARGUMENTS = "key_arguments";
    /**
     * Bitmask of the transport actions the media session offers, shared by both fixed playback
     * states below.
     */
    private static final long MEDIA_SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;

    /**
     * Prebuilt session states with position 0 and speed 1.0, so updateState only picks one by
     * isVideoPlaying and never builds a state per call.
     */
    private static final PlaybackStateCompat STATE_PLAYING = new PlaybackStateCompat.Builder()
            .setActiveQueueItemId(-1)
            .setActions(MEDIA_SESSION_ACTIONS)
            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
            .build();

    private static final PlaybackStateCompat STATE_PAUSED = new PlaybackStateCompat.Builder()
            .setActiveQueueItemId(-1)
            .setActions(MEDIA_SESSION_ACTIONS)
            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
            .build();

    private VideoHelper videoHelper;

    private CuesHelper cuesHelper;
    private VideoSuggestionsHelper videoSuggestionHelper;
    /**
     * DRM settings; the bundle from the intent sets all three, and setCurrentVideo then replaces
     * the scheme and license URL with the video's own values, or clears them.
     */
    private UUID drmSchemeUuid = null;
    private String drmLicenseUrl = null;
    private String[] keyRequestPropertiesArray = null;
    /**
     * Kept as an Optional so callers can use ifPresent; onDestroy resets it to empty and does not
     * set it to null.
     */
    private Optional<PlaybackListener> playbackListener = Optional.empty();
    private SuggestService.SuggestionListener suggestionListener;
    private AdsService.OnAdsUIListener adsUIListener;
    private AudioManager audioManager;
    private Handler mainHandler;
    private IBinder binder = new PlayerBinder();
    /**
     * Number of clients registered through bind minus those through unbind; when it is zero or
     * below, checkBounds pauses whatever is on screen.
     */
    private int countBounds = 0;
    /**
     * Holds the one-shot task that reloads linear video segments; initSegmentsTimer replaces it
     * and destroySegmentsTimer shuts it down.
     */
    private ScheduledThreadPoolExecutor segmentsExecutor;
    private MediaSessionCompat mediaSessionCompat;

    /**
     * Starts as VIDEO; tryUpdatePlaybackItem, updatePlaybackItem and a few direct assignments
     * change it.
     */
    private PlaybackItem currentPlaybackItem = PlaybackItem.VIDEO;
    /**
     * hasCues is set from the current video in startPlayback, and isCuesLoaded stops loadCues from
     * running twice for one video; each path that starts a new video resets isCuesLoaded to false
     * before calling startPlayback.
     */
    private boolean hasCues = false;
    private boolean isCuesLoaded = false;
    /**
     * Size format handed to VideoHelper when a player view is set up; updateVideoSizeFormat
     * overwrites it.
     */
    private int videoSizeFormat = 2;


    private static Intent getNewIntent(Context context) {
        Timber.d("getNewIntent");
        return new Intent(context, PlaybackServiceImpl.class);
    }

    /**
     * Puts the video and extra arguments on the intent, then uses startForegroundService on
     * Android O and later, where the service must call startForeground soon after;
     * startForegroundNotification does this on that branch of updateNotification.
     */
    public static void startPlaying(Context context, Video video, Bundle arguments) {
        Timber.d("startPlaying %s", video);
        Intent intent = getNewIntent(context);
        intent.putExtra(KEY_VIDEO, video);
        intent.putExtra(KEY_ARGUMENTS, arguments);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopPlaying(Context context) {
        Timber.d("stopPlaying %s", context);
        if (context != null) {
            context.stopService(getNewIntent(context));
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, so a client can bind before any
     * startPlaying call.
     */
    public static void bindPlaying(Context context, ServiceConnection serviceConnection) {
        Timber.d("bindPlaying %s", context);
        if (context != null) {
            context.bindService(getNewIntent(context), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind %s", intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand %s", intent);
        // With no intent or no action, this is a start or restart and not a button press, so the
        // notification is posted at once, which meets the foreground requirement after
        // startForegroundService.
        if (intent == null || intent.getAction() == null) {
            updateNotification();
        }
        // The session is created lazily on the first start command; updateState and
        // updateNotification read it afterwards.
        if (mediaSessionCompat == null) {
            mediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "PlaybackSession");
        }
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        Timber.d("handleIntent %s", intent);
        if (intent == null) {
            return;
        }
        // Arguments are read before the video so keyRequestPropertiesArray is already set when
        // setCurrentVideo calls initDRMSessionManager.
        handleIntentArguments(intent.getBundleExtra(KEY_ARGUMENTS));
        handleIntentAction(intent.getAction());
        Video video = (Video) intent.getSerializableExtra(KEY_VIDEO);
        if (video != null) {
            setCurrentVideo(video);
        }
    }

    private void handleIntentArguments(Bundle bundle) {
        Timber.d("handleIntentArguments %s", bundle);
        if (bundle == null) {
            return;
        }
        drmSchemeUuid = (UUID) bundle.getSerializable(KEY_DRM_SCHEME_UUID_EXTRA);
        drmLicenseUrl = bundle.getString(KEY_DRM_LICENSE_URL);
        keyRequestPropertiesArray = bundle.getStringArray(KEY_DRM_KEY_REQUEST_PROPERTIES);
    }

    /**
     * Turns an action string into a small int code and then switches on that code. For example
     * "com.prinorix.playback.pause" becomes "0", Integer.valueOf gives 0, and the PAUSE branch
     * runs. Unknown actions become null and do nothing.
     */
    private void handleIntentAction(String action) {
        Timber.d("handleIntentAction %s", action);
        if (action == null) {
            return;
        }
        final int PAUSE = 0;
        final int PLAY = 1;
        final int STOP = 2;
        final int FAST_FORWARD = 3;
        final int FAST_BACKWARD = 4;
        switch (action) {
            case "com.prinorix.playback.pause":
                action = String.valueOf(PAUSE);
                break;
            case "com.prinorix.playback.play":
                action = String.valueOf(PLAY);
                break;
            case "com.prinorix.playback.stop":
                action = String.valueOf(STOP);
                break;
            case "com.prinorix.playback.fast_forward":
                action = String.valueOf(FAST_FORWARD);
                break;
            case "com.prinorix.playback.fast_backward":
                action = String.valueOf(FAST_BACKWARD);
                break;
            default:
                action = null;
                break;
        }
        if (action != null) {
            switch (Integer.valueOf(action)) {
                // Play marks the user action, reopens the video and takes audio focus again,
                // because onAudioFocusChange may have paused it. The notification is refreshed
                // even when no helper exists.
                case PLAY: {
                    if (videoHelper != null) {
                        videoHelper.onActionPlay();
                        videoHelper.openVideo();
                        requestAudioFocus();
                    }
                    updateNotification();
                    break;
                }
                // Fast backward uses the same seekForward call with the step negated, so both
                // directions move by PlaybackControlView.SEEK_STEP.
                case FAST_FORWARD: {
                    if (videoHelper != null)
                        videoHelper.seekForward(PlaybackControlView.SEEK_STEP);
                    updateNotification();
                    break;
                }
                case FAST_BACKWARD: {
                    if (videoHelper != null)
                        videoHelper.seekForward(-PlaybackControlView.SEEK_STEP);
                    updateNotification();
                    break;
                }
                // Stop has no player handling of its own; it asks the UI to go home through
                // onHomePressed.
                case STOP: {
                    onHomePressed();
                    break;
                }
                case PAUSE: {
                    if (videoHelper != null) {
                        videoHelper.onActionPause();
                        videoHelper.pausePlayer();
                    }
                    updateNotification();
                    break;
                }
            }
        }
    }

    /**
     * Hands the video to VideoHelper, refreshes the notification, sets up DRM and, for linear
     * videos, starts loading segments.
     */
    private void setCurrentVideo(Video video) {
        Timber.d("setCurrentVideo %s", video);
        videoHelper.setCurrentVideo(video);
        updateNotification();
        if (video != null && videoHelper != null) {
            // DRM is used only when the video gives both a license URL and a DRM video URL;
            // otherwise scheme and license URL are cleared, even if the intent bundle had set
            // them.
            if (video.getDRMLicenseUrl() != null && video.getDRMVideoUrl() != null) {
                drmSchemeUuid = video.getDRMLicense();
                drmLicenseUrl = video.getDRMLicenseUrl();
            } else {
                drmSchemeUuid = null;
                drmLicenseUrl = null;
            }
            videoHelper.initDRMSessionManager(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray, video.getPlaybackUrl());
        }
        // Only videos of type "linear" have segments; other types leave any timer that is already
        // running untouched.
        if (video != null && video.checkVideoType("linear")) {
            loadVideoSegments();
        }
    }

    /**
     * Fetches segments for the current video and publishes them to VideoSegmentsLiveData,
     * including an empty list. Only a non-empty result starts the next timer, so reloading stops
     * once a response brings no segments.
     */
    private void loadVideoSegments() {
        Timber.d("loadVideoSegments");
        // Returns without a request when the app graph or its API client is not available.
        if (App.graph() == null || App.graph().apiClient() == null) {
            return;
        }
        App.graph()
                .apiClient()
                .getVideoSegments(getCurrentVideo(), response -> {
                    try {
                        DataContent<CODESContentObject> dataContent = response.getData();
                        VideoSegmentsLiveData.instance()
                                .setValue(new VideoSegmentsLiveData.SegmentsData(dataContent.getObjects(), dataContent.getNext(), dataContent.getPrevious()));
                        if (dataContent.getObjects() == null || dataContent.getObjects().isEmpty()) {
                            return;
                        }
                        initSegmentsTimer();
                    } catch (DataRequestException e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Drops any earlier executor, then schedules a single reload after the update period from
     * VideoSegmentsLiveData in milliseconds. The repeat comes from loadVideoSegments calling back
     * here after each non-empty response. If no period is present, no task is scheduled.
     */
    public void initSegmentsTimer() {
        Timber.d("initSegmentsTimer");
        destroySegmentsTimer();
        VideoSegmentsLiveData.instance().getSegmentsUpdateTime()
                .ifPresent(period -> {
                    Timber.d("SegmentsTimer started %s ", TimeUnit.MILLISECONDS.toMinutes(period));
                    segmentsExecutor = new ScheduledThreadPoolExecutor(1);
                    segmentsExecutor.schedule(this::loadVideoSegments, period, TimeUnit.MILLISECONDS);
                });
    }

    public void destroySegmentsTimer() {
        Timber.d("destroySegmentsTimer");
        if (segmentsExecutor != null) {
            Timber.d("SegmentsTimer stopped ");
            segmentsExecutor.shutdown();
            segmentsExecutor = null;
        }
    }

    /**
     * Reaches the background lifecycle callback through the App instance; the result is empty when
     * the application is null or the callback is not set.
     */
    private Optional<BackgroundPlaybackLifeCycleCallback> getLifecycleCallback() {
        return Optional.ofNullable(getApplication())
                .map(application -> (App) application)
                .map(App::getBackgroundPlaybackLifeCycleCallback);
    }

    /* ========================================================================================
     * LifeCycle Methods LifeCycle Methods LifeCycle Methods LifeCycle Methods LifeCycle Methods *
     * ======================================================================================== */

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");
        // The Handler is bound to the thread running onCreate, the main thread for a service, so
        // posted work later runs on the UI thread.
        mainHandler = new Handler();
        getLifecycleCallback().ifPresent(callback -> callback.setOnAppBackgroundListener(this));
        // At this point videoHelper is still null, so getCurrentVideo returns null and
        // updateNotification takes the foreground-notification branch.
        updateNotification();
        cuesHelper = new CuesHelper(getApplicationContext(), this);
        videoHelper = new VideoHelper(getApplicationContext(), this);
        videoSuggestionHelper = new VideoSuggestionsHelper(this);
        requestAudioFocus();
    }

    /**
     * Undoes onCreate in roughly reverse order: it detaches from the background callback, removes
     * the notification, stops the segment timer, releases the helpers, drops listeners, clears
     * posted callbacks and gives up audio focus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        getLifecycleCallback().ifPresent(callback -> callback.setOnAppBackgroundListener(null));
        removeNotification();
        destroySegmentsTimer();
        if (videoHelper != null) {
            videoHelper.destroy();
            videoHelper = null;
        }
        if (videoSuggestionHelper != null) {
            clearSuggestion();
            videoSuggestionHelper = null;
        }
        if (cuesHelper != null) {
            cuesHelper.release();
            cuesHelper = null;
        }
        suggestionListener = null;
        playbackListener = Optional.empty();
        // Removing callbacks before setting the handler to null drops pending
        // openVideoOrSuggestions work; openVideoOrSuggestions checks for null afterwards.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        getAudioManager().abandonAudioFocus(this);
    }

    /**
     * Changes the item only when it differs and returns true only if a listener was notified. With
     * no listener the field still changes and the result is false; an item equal to the current
     * one does nothing.
     */
    private boolean tryUpdatePlaybackItem(PlaybackItem playbackItem) {
        Timber.d("tryUpdatePlaybackItem currentItem %s new item %s", currentPlaybackItem, playbackItem);
        if (currentPlaybackItem != playbackItem) {
            currentPlaybackItem = playbackItem;
            if (playbackListener.isPresent()) {
                playbackListener.get().onUpdatedCurrentItem(currentPlaybackItem);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike tryUpdatePlaybackItem, this sets and reports the item even when it is unchanged.
     */
    private void updatePlaybackItem(PlaybackItem playbackItem) {
        Timber.d("updatePlaybackItem currentItem %s new item %s", currentPlaybackItem, playbackItem);
        currentPlaybackItem = playbackItem;
        playbackListener.ifPresent(listener -> listener.onUpdatedCurrentItem(currentPlaybackItem));
    }

    /* =======================================================================================
     * VideoListener Methods VideoListener Methods VideoListener Methods VideoListener Methods *
     * ======================================================================================= */

    @Override
    public void onVideoComplete() {
        Timber.d("onVideoComplete");
        // With cues and ads enabled, the post-roll check runs first and the cue flow decides what
        // comes next; otherwise playback goes to the end-of-video suggestions.
        if (hasCues && !Common.DISABLE_ADS) {
            cuesHelper.checkPostRoll();
        } else {
            tryOpenSuggestions();
        }
    }

    @Override
    public void onZoomPressed() {
        Timber.d("onZoomPressed");
        playbackListener.ifPresent(PlaybackListener::onUpdateVideoSize);
    }

    @Override
    public void onMinimizeButtonPressed() {
        Timber.d("onMinimizeButtonPressed");
        playbackListener.ifPresent(PlaybackListener::onMinimizePressed);
    }

    @Override
    public void onHomePressed() {
        Timber.d("onHomePressed");
        playbackListener.ifPresent(PlaybackListener::goHome);
    }

    @Override
    public void onTimeLineChanged(long currentPosition) {
        // Position updates are sent to ContentManager for cue matching only when the video has
        // cues and ads are enabled; this is the same guard used in onVideoComplete, startPlayback
        // and openVideo.
        if (hasCues && !Common.DISABLE_ADS) {
            ContentManager.getInstance().checkCues(currentPosition);
        }
    }

    @Override
    public void showAudioAdsBackgroundToast() {
        Timber.d("showAudioAdsBackgroundToast");
        getLifecycleCallback().ifPresent(callback -> {
            // The toast is shown only once per background stay, because reset clears the
            // wasInBackground flag; it is posted to the main handler because showing a toast needs
            // the UI thread.
            if (callback.wasInBackground()) {
                callback.reset();
                mainHandler.post(() -> DialogUtils.showLongToast(getApplicationContext(), R.string.background_audio_error));
            }
        });
    }

    @Override
    public void openByJump(Video video) {
        Timber.d("openByJump %s", video);
        // Premium videos are ignored for users who are not premium, and the current video keeps
        // playing.
        if (video.isPremium() && !UserInfoLiveData.isPremiumUser()) {
            return;
        }
        // The cue timer of the old video is stopped before switching, so its cues do not fire over
        // the new one.
        cuesHelper.stopTimer();
        setCurrentVideo(video);
        clearSuggestion();
        isCuesLoaded = false;
        videoHelper.setVideoCompleted(false);
        startPlayback();
    }

    /**
     * Switches to the next video. Autoplay resets the autoplay counter and skips the premium
     * check; a manual pick of a premium video by a non-premium user calls the suggestion
     * listener's onCompleted and stops there. In that case the video has already been set on
     * VideoHelper.
     */
    @Override
    public void playNextVideo(Video video, boolean isAutoPlay) {
        Timber.d("playNextVideo %s %s", video, isAutoPlay);
        if (videoHelper == null) {
            return;
        }
        setCurrentVideo(video);
        if (isAutoPlay) {
            VideoServiceLiveData.instance().resetAutoPlays();
        } else if (video.isPremium() && !UserInfoLiveData.isPremiumUser()) {
            if (suggestionListener != null) {
                suggestionListener.onCompleted();
            }
            return;
        }
        // Marks the video as reached through a post-video redirect, then clears suggestions and
        // resets cue state so startPlayback treats it as a new video.
        video.setIsPostVideoRedirect(true);
        clearSuggestion();
        isCuesLoaded = false;
        videoHelper.setVideoCompleted(false);
        startPlayback();
    }

    /* ==========================================================================================
     * SuggestionsListener Methods SuggestionsListener Methods SuggestionsListener Methods *
     * ========================================================================================== */

    @Override
    public void onSuggestedResult(Video video, CODESContentObject[] items) {
        Timber.d("onSuggestedResult %s", video);
        if (suggestionListener != null) {
            suggestionListener.onSuggestedResult(video, items);
        }
        if (currentPlaybackItem != PlaybackItem.SUGGESTIONS) {
            currentPlaybackItem = PlaybackItem.SUGGESTIONS;
            playbackListener.ifPresent(listener -> listener.onUpdatedCurrentItem(currentPlaybackItem));
        }
    }

    @Override
    public void onUpdateCountDownTimer(long millis) {
        Timber.d("onUpdateCountDownTimer %s", millis);
        if (suggestionListener != null) {
            suggestionListener.onUpdateCountDownTimer(millis);
        }
    }

    /**
     * The suggestion countdown has ended; an attached suggestion UI handles this, and otherwise
     * the main UI goes home.
     */
    @Override
    public void onCompleted() {
        Timber.d("onCompleted");
        if (suggestionListener != null) {
            suggestionListener.onCompleted();
        } else {
            playbackListener.ifPresent(PlaybackListener::goHome);
        }
    }

    /* ==================================================================================
     * VideoService Methods VideoService Methods VideoService Methods VideoService Methods *
     * ================================================================================== */

    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    @Override
    public void requestAudioFocus() {
        Timber.d("requestAudioFocus");
        // Requests full, long-lasting focus on the music stream; later losses arrive in
        // onAudioFocusChange.
        getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Publishes the current video, then picks what to show. On the first call for a video with
     * cues it starts loading cues and shows ADS_LOADING. Later calls open the video or suggestions
     * when no sync cue packages remain, or show the item the pending cue wants.
     */
    @Override
    public void startPlayback() {
        Video currentVideo = getCurrentVideo();
        Timber.d("startPlayback %s", currentVideo);
        if (currentVideo != null) {
            PlayingContentLiveData.instance().setCurrentItem(currentVideo);
            hasCues = currentVideo.hasCues();
            playbackListener.ifPresent(listener -> listener.onVideoUpdated(currentVideo));
        } else {
            // With no current video there can be no cues, so the branch below goes straight to
            // openVideoOrSuggestions.
            hasCues = false;
        }
        if (hasCues && !Common.DISABLE_ADS) {
            if (!isCuesLoaded) {
                cuesHelper.loadCues(currentVideo);
                updatePlaybackItem(PlaybackItem.ADS_LOADING);
                isCuesLoaded = true;
            } else if (cuesHelper.isEmptySyncCuePackages()) {
                openVideoOrSuggestions();
            } else if (cuesHelper.getCurrentPlayBackItem() != null) {
                updatePlaybackItem(cuesHelper.getCurrentPlayBackItem());
            }
        } else {
            openVideoOrSuggestions();
        }
    }

    /**
     * Posted to the main thread so the UI switch happens there; a completed video leads to
     * suggestions, and any other state goes back to VIDEO.
     */
    private void openVideoOrSuggestions() {
        Timber.d("openVideoOrSuggestions");
        if (mainHandler != null) {
            mainHandler.post(() -> {
                if (videoHelper.isVideoCompleted()) {
                    tryOpenSuggestions();
                } else {
                    updatePlaybackItem(PlaybackItem.VIDEO);
                }
            });
        }
    }

    @Override
    public void updateVideoSizeFormat(int videoSizeFormat) {
        Timber.d("updateVideoSizeFormat %s", videoSizeFormat);
        this.videoSizeFormat = videoSizeFormat;
        // The new format reaches the player only while the main video is shown; otherwise it waits
        // in videoSizeFormat until the next setUpPlayerView.
        switch (currentPlaybackItem) {
            case VIDEO:
                videoHelper.updateVideoSizeFormat(videoSizeFormat);
                break;
        }
    }

    @Override
    public Video getCurrentVideo() {
        return videoHelper != null ? videoHelper.getCurrentVideo() : null;
    }

    @Override
    public PlaybackItem getCurrentPlaybackItem() {
        Timber.d("getCurrentPlaybackItem %s", currentPlaybackItem);
        return currentPlaybackItem;
    }

    @Override
    public void setPlaybackListener(PlaybackListener playbackListener) {
        Timber.d("setPlaybackListener %s", playbackListener);
        this.playbackListener = Optional.ofNullable(playbackListener);
    }

    /**
     * Each bind must be matched by one unbind, because the counter is a plain count and not a set
     * of clients.
     */
    @Override
    public void bind() {
        Timber.d("bind %s", ++countBounds);
    }

    @Override
    public void unbind() {
        Timber.d("unbind %s", --countBounds);
        checkBounds();
    }

    private boolean isBounded() {
        return countBounds > 0;
    }

    /**
     * When no client is bound, whatever is on screen is paused. The main video keeps playing only
     * when background audio is allowed, while ads and the suggestion countdown are paused without
     * exception. Loading, poll and product items are left as they are.
     */
    private void checkBounds() {
        Timber.d("checkBounds: %s", countBounds);
        if (!isBounded()) {
            switch (currentPlaybackItem) {
                case VIDEO: {
                    if (!allowBackgroundAudio()) {
                        videoHelper.pausePlayer();
                    }
                }
                break;
                case ADS_VIDEO:
                case ADS_VAST:
                case ADS_STATIC:
                case ADS_OP_VIDEO: {
                    cuesHelper.pause();
                }
                break;
                case SUGGESTIONS: {
                    videoSuggestionHelper.pause();
                }
                break;
            }
        }
    }

    @Override
    public void clear() {
        Timber.d("clear");
        clearSuggestion();
    }

    /**
     * Background audio needs no ads, meaning no cues or a premium user, plus either audio content
     * or the configured background-audio flag. For example, a video with cues for a non-premium
     * user gives false whatever the flag says.
     */
    private boolean allowBackgroundAudio() {
        boolean isAudioPlaybackAllowed = ConfigurationManager.getConstants()
                .map(Constants::isVideoBackgroundAudioEnabled)
                .orElse(false);
        boolean hasAds = hasCues && !UserInfoLiveData.isPremiumUser();
        return !hasAds && (videoHelper.isCurrentAudioContent() || isAudioPlaybackAllowed);
    }

    /* =================================================================================
     * CueListener CueListener CueListener CueListener CueListener CueListener Methods *
     * ================================================================================= */

    @Override
    public void onStartPoll() {
        Timber.d("onStartPool");
        if (videoHelper != null && videoHelper.isPlaying()) {
            videoHelper.pausePlayer();
        }
        tryUpdatePlaybackItem(PlaybackItem.POLL);
    }

    @Override
    public void onStartProductOffering() {
        Timber.d("onStartProductOffering");
        if (videoHelper != null && videoHelper.isPlaying()) {
            videoHelper.pausePlayer();
        }
        tryUpdatePlaybackItem(PlaybackItem.PRODUCT_OFFERING);
    }

    @Override
    public void onStartLoop(Loop loop) {
        Timber.d("onStartLoop");
        runLocalCue(loop.getLinkUri());
    }

    @Override
    public void onStartInteraction(Cue cue) {
        Timber.d("onStartInteraction");
        if (videoHelper != null) {
            videoHelper.setUpInteractionLayout(cue);
        }
    }

    @Override
    public void runLocalCue(Uri uri) {
        Timber.d("runLocalCue");
        RoutingManager.route(uri);
    }

    /**
     * Sends a log request for each package of the cue that is a cue request; other package types
     * are skipped.
     */
    @Override
    public void onStartLog(Cue cue) {
        Timber.d("onStartLog");
        StreamSupport.stream(cue.getPackages())
                .filter(ObjectType.CUE_PACKAGE_REQUEST::isTypeFor)
                .map(object -> (CueRequest) object)
                .forEach(this::runLogCue);
    }

    /**
     * Only the first package is routed, and only when a UI listener is attached; a cue with no
     * packages does nothing.
     */
    @Override
    public void onStartReferenceObject(Cue cue) {
        Timber.d("onStartReferenceObject");
        playbackListener.ifPresent(listener -> {
            if (!cue.getPackages().isEmpty()) {
                listener.routeReference((CODESContentObject) cue.getPackages().get(0));
            }
        });
    }

    private void runLogCue(CueRequest cueRequest) {
        Timber.d("runLogCue");
        ApiClient apiClient = App.graph().apiClient();
        if (apiClient == null) {
            return;
        }
        // A request with a URL is sent as is; otherwise a request with a definition is logged with
        // the player position and elapsed time; a request with neither sends nothing.
        if (!TextUtils.isEmpty(cueRequest.getUrl())) {
            apiClient.sendGeneralAsyncRequest(CUE_LOG_REQUEST_CODE, cueRequest.getUrl(), new ApiClient.GeneralAsyncRequestReceiver() {
                @Override
                public void generalRequestFailure(int requestID, String message, String request) {
                    Timber.e("Cue Log sent failure %s", message);
                }

                @Override
                public void generalRequestSuccess(int requestID, String requestBody) {
                    Timber.i("Cue Log sent successful");
                }
            });
        } else if (cueRequest.getDefinition() != null) {
            // The position is converted from milliseconds and cut to whole seconds, so 125400 ms
            // is sent as "125".
            String playbackPosition = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(videoHelper.getPlayerPositionMillis()));
            String elapsedTime = String.valueOf(videoHelper.getElapsedTimeSeconds());
            apiClient.sendCueLogAsync(cueRequest.getDefinition(), playbackPosition, elapsedTime, this::onLogSent);
        }
    }

    /**
     * Logs the result of a definition-based cue log; an error reading the response is only
     * printed.
     */
    private void onLogSent(ResponseContainer<BooleanContent> response) {
        try {
            Timber.d("Cue Log sent: %s", response.getData());
        } catch (DataRequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each ad start pauses the main video and switches the UI to the ad type the cue helper gives.
     */
    @Override
    public void onStartAds(PlaybackItem adType) {
        Timber.d("onStartAds");
        if (videoHelper != null && videoHelper.isPlaying()) {
            videoHelper.pausePlayer();
        }
        tryUpdatePlaybackItem(adType);
    }

    /**
     * After a cue ends, the helper drops it if needed, and playback goes back to the video or
     * suggestions, or on to the next cue item. None of this runs while no UI listener is attached.
     */
    @Override
    public void onCompletedCue() {
        Timber.d("onCompleteCue");
        playbackListener.ifPresent(listener -> {
            cuesHelper.removeCueIfNeed();
            if (cuesHelper.isEmptySyncCuePackages()) {
                openVideoOrSuggestions();
            } else if (cuesHelper.getCurrentPlayBackItem() != null) {
                listener.onUpdatedCurrentItem(cuesHelper.getCurrentPlayBackItem());
            }
        });
    }

    /**
     * Applies the ad the user picked in a choice cue at packPosition. The stored item becomes
     * ADS_VIDEO, while the listener is told the cue helper's current item.
     */
    @Override
    public void onOpenChoiceAd(int packPosition) {
        Timber.d("onOpenChoiceAd");
        Cue cue = cuesHelper.getCurrentSyncCue();
        if (cue == null) {
            return;
        }
        cue.choiceAd(packPosition);
        if (playbackListener.isPresent() && cuesHelper.getCurrentPlayBackItem() != null) {
            currentPlaybackItem = PlaybackItem.ADS_VIDEO;
            playbackListener.get().onUpdatedCurrentItem(cuesHelper.getCurrentPlayBackItem());
        }
    }

    @Override
    public void sendEvent(String event) {
        Timber.d("sendEvent %s", event);
        cuesHelper.sendAdEvent(event);
    }

    @Override
    public void onUpdateTime(int currentTime) {
        if (adsUIListener != null) {
            adsUIListener.onUpdateTime(currentTime);
        }
    }

    @Override
    public void onUpdateLoadingScreen(boolean visibility) {
        Timber.d("onUpdateLoadingScreen");
        if (adsUIListener != null) {
            adsUIListener.onUpdateLoadingScreen(visibility);
        }
    }

    @Override
    public int getAdsCount() {
        Timber.d("getAdsCount");
        return cuesHelper.getAdsCount();
    }

    @Override
    public int getAdsIndex() {
        Timber.d("getAdsIndex");
        return cuesHelper.getAdsIndex();
    }

    @Override
    public void setOnAdsUiListener(AdsService.OnAdsUIListener onAdsUiListener) {
        Timber.d("setOnAdsUiListener %s", onAdsUiListener);
        adsUIListener = onAdsUiListener;
    }

    @Override
    public void pauseAds() {
        Timber.d("pauseAds");
        cuesHelper.pause();
    }

    @Override
    public void resumeAds() {
        Timber.d("resumeAds");
        cuesHelper.resume();
    }

    @Override
    public void startTimer() {
        Timber.d("startTimer");
        cuesHelper.startTimer();
    }

    @Override
    public void stopTimer() {
        Timber.d("stopTimer");
        cuesHelper.stopTimer();
    }

    @Override
    public void openAdsVideo(PlayerView playerView) {
        Timber.d("openAdsVideo");
        cuesHelper.openAdsVideo(playerView);
    }

    @Override
    public Cue getOptCue() {
        Timber.d("getOptCue");
        return cuesHelper.getOptCue();
    }

    @Override
    public Cue getCurrentSyncCue() {
        Timber.d("getCurrentSyncCue");
        return cuesHelper.getCurrentSyncCue();
    }

    /**
     * Returns the click URL of the first package of the current sync cue, read as an Ad, or null
     * when there is no cue or it has no packages.
     */
    @Override
    public String getAdsClickUrl() {
        Timber.d("getAdsClickUrl");
        String placeholder = null;
        if ((cuesHelper.getCurrentSyncCue() != null) && (!cuesHelper.getCurrentSyncCue().getPackages().isEmpty())) {
            placeholder = ((Ad) cuesHelper.getCurrentSyncCue().getPackages().get(0)).getClickUrl();
        }
        return placeholder;
    }

    /* =================================================================================
     * Video Playback Manager Video Playback Manager Video Playback Manager Video Playback Manager *
     * ================================================================================= */

    @Override
    public void onUpdatedVideoState(boolean isPlayerPlaying) {
        Timber.d("onUpdatedVideoState %s", isPlayerPlaying);
        updateNotification();
        playbackListener.ifPresent(listener -> listener.onUpdateVideoState(isPlayerPlaying));
    }

    @Override
    public boolean isCuePlaying() {
        Timber.d("onUpdatedVideoState %s", cuesHelper.isPlaying());
        return cuesHelper.isPlaying();
    }

    @Override
    public void setAdsPlayerView(PlayerView playerView) {
        Timber.d("setAdsPlayerView");
        cuesHelper.setPlayerView(playerView);
    }

    /**
     * The debug view is set up only when a current video exists, because it needs that video's
     * playback URL.
     */
    @Override
    public void setUpDebugTextView(TextView debugTextView) {
        Video video = getCurrentVideo();
        if (video != null) {
            videoHelper.setUpDebugTextView(debugTextView, video.getPlaybackUrl());
        }
    }

    @Override
    public void stopDebugTextView() {
        videoHelper.stopDebugTextView();
    }

    @Override
    public void setUpPlayerView(com.prinorix.video.PlayerView playerView) {
        Timber.d("setUpPlayerView");
        videoHelper.setUpPlayerView(playerView, videoSizeFormat);
    }

    /**
     * Opens the player, takes audio focus, tells the UI which video is playing and, for videos
     * with cues and ads enabled, asks ContentManager to check interaction cues at the current
     * player position.
     */
    @Override
    public void openVideo() {
        Timber.d("openVideo");
        Video video = getCurrentVideo();
        videoHelper.openVideo();
        requestAudioFocus();
        if (playbackListener.isPresent() && video != null) {
            playbackListener.get().onVideoUpdated(video);
        }
        if (hasCues && !Common.DISABLE_ADS) {
            ContentManager.getInstance().checkInteractionCueForTime(videoHelper.getPlayerPositionMillis());
        }
    }

    @Override
    public boolean isVideoPlaying() {
        Timber.d("isVideoPlaying %s", videoHelper.isPlaying());
        return videoHelper.isPlaying();
    }

    @Override
    public void saveStates() {
        Timber.d("saveStates");
        if (videoHelper != null) {
            videoHelper.saveStates();
        }
    }

    /* ====================================================================================
     * SuggestionService Methods SuggestionService Methods SuggestionService Methods *
     * ==================================================================================== */

    @Override
    public void setSuggestionListener(SuggestService.SuggestionListener suggestionListener) {
        Timber.d("setSuggestionListener %s", suggestionListener);
        this.suggestionListener = suggestionListener;
        if (this.suggestionListener != null) {
            this.suggestionListener.onInitCurrentVideo(videoHelper.getCurrentVideo());
            this.suggestionListener.onSuggestedResult(videoSuggestionHelper.getNextVideo(), videoSuggestionHelper.getSuggestedItems());
        }
        if (this.suggestionListener != null && videoSuggestionHelper.isPlaying()) {
            videoSuggestionHelper.resume();
        } else if (this.suggestionListener == null) {
            videoSuggestionHelper.pause();
        }
    }

    /**
     * A suggested Video plays in this service with cue state reset; any other kind of item ends
     * the suggestion flow and is routed elsewhere.
     */
    @Override
    public void openSuggestedItem(int position) {
        Timber.d("openSuggestedItem %s", position);
        CODESContentObject item = videoSuggestionHelper.getSuggestedItem(position);
        if (item instanceof Video) {
            clearSuggestion();
            setCurrentVideo((Video) item);
            isCuesLoaded = false;
            videoHelper.setVideoCompleted(false);
            startPlayback();
        } else {
            onCompleted();
            RoutingManager.route(item);
        }
    }

    /**
     * Passes isAutoPlay as true, so a click on the next video resets the autoplay counter and
     * skips the premium check in playNextVideo.
     */
    @Override
    public void playNextVideoByClick() {
        Timber.d("playNextVideoByClick");
        Video nextVideo = videoSuggestionHelper.getNextVideo();
        if (nextVideo != null) {
            playNextVideo(nextVideo, true);
        }
    }

    /**
     * Replays the current video from the suggestions screen: it switches back to VIDEO, stops the
     * countdown and restarts through VideoHelper.
     */
    @Override
    public void rewindCurrentVideo() {
        Timber.d("rewindCurrentVideo");
        if (videoHelper.getCurrentVideo() != null) {
            tryUpdatePlaybackItem(PlaybackItem.VIDEO);
            clearSuggestion();
            videoHelper.startVideo();
        }
    }

    /**
     * Null-checked because onDestroy calls it while the helper is still set, and openByJump and
     * other paths call it later.
     */
    private void clearSuggestion() {
        Timber.d("clearSuggestion");
        if (videoSuggestionHelper != null) {
            videoSuggestionHelper.stop();
        }
    }

    @Override
    public void pauseSuggestion() {
        Timber.d("pauseSuggestion");
        videoSuggestionHelper.pause();
    }

    @Override
    public void resumeSuggestion() {
        Timber.d("resumeSuggestion");
        videoSuggestionHelper.resume();
    }

    private void tryOpenSuggestions() {
        Timber.d("tryOpenSuggestions");
        // Goes home without suggestions for playback URLs that are not network URLs, for
        // association videos and for videos opened from the global TV search.
        Video video = videoHelper.getCurrentVideo();
        if (video != null &&
                (!URLUtil.isNetworkUrl(video.getPlaybackUrl())
                        || video.isAssociation()
                        || video.isFromGlobalTVSearch())
                ) {
            playbackListener.ifPresent(PlaybackListener::goHome);
            return;
        }
        // Playback state is saved before the theme check, so it is kept even when suggestions are
        // disabled.
        videoHelper.saveStates();
        boolean disableSuggestions = ConfigurationManager.getTheme()
                .map(Theme::disableFinishViewSuggestions)
                .orElse(false);

        if (disableSuggestions) {
            playbackListener.ifPresent(PlaybackListener::goHome);
            return;
        }

        // Suggestions are requested only when they are not on screen and none are loaded, using
        // the player's format, encoding and progress; otherwise the screen switches to the loaded
        // suggestions and onSuggestedResult is not needed.
        if (currentPlaybackItem != PlaybackItem.SUGGESTIONS && videoSuggestionHelper.getSuggestedItems() == null) {
            loadSuggestData(
                    videoHelper.getCurrentVideo(),
                    videoHelper.getDeliveryFormat(),
                    videoHelper.getVideoEncoding(),
                    videoHelper.getLastAccessedSec(),
                    videoHelper.getLastDurationSec()
            );
        } else {
            currentPlaybackItem = PlaybackItem.SUGGESTIONS;
            playbackListener.ifPresent(listener -> listener.onUpdatedCurrentItem(currentPlaybackItem));
        }
    }

    void loadSuggestData(Video currentVideo, String deliveryFormat, String videoEncoding, long lastAccessedSec, long lastDurationSec) {
        videoSuggestionHelper.loadData(currentVideo, deliveryFormat, videoEncoding, lastAccessedSec, lastDurationSec);
    }

    /* =======================================================================
     * Notification Methods Notification Methods Notification Methods *
     * ======================================================================= */

    private void updateState() {
        Video video = getCurrentVideo();
        Timber.d("updateState %s", video);
        if (video == null) {
            return;
        }

        mediaSessionCompat.setMetadata(getMediaMetadataCompat(video));
        mediaSessionCompat.setPlaybackState(isVideoPlaying() ? STATE_PLAYING : STATE_PAUSED);
        mediaSessionCompat.setFlags(
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
        );
        mediaSessionCompat.setSessionActivity(NotificationUtils.getPendingIntent(getApplicationContext()));
        mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                handleIntentAction("com.prinorix.playback.pause");
            }

            @Override
            public void onPlay() {
                handleIntentAction("com.prinorix.playback.play");
            }

            @Override
            public void onFastForward() {
                handleIntentAction("com.prinorix.playback.fast_forward");
            }

            @Override
            public void onRewind() {
                handleIntentAction("com.prinorix.playback.fast_backward");
            }
        });
    }

    /**
     * Builds session metadata: title and display title from the name, album and subtitle from the
     * brief or description, artist from the video id, and album artist from the duration turned
     * into a string.
     */
    private MediaMetadataCompat getMediaMetadataCompat(Video video) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, video.getName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, video.getBriefOrDescription())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, video.getId())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, video.getDuration() + "")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, video.getName())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, video.getBriefOrDescription())
                .build();
    }

    @Override
    public void goingToBackground() {
        Timber.d("The Application goes into the background");
        updateNotification();
    }

    @Override
    public void resumeFromBackground() {
        Timber.d("The Application resumes from the background");
        updateNotification();
    }

    /**
     * If the current video may play in the background, the session is made active and refreshed
     * and the playback notification is shown for the current play and background state. Otherwise
     * only the plain foreground notification is posted.
     */
    private void updateNotification() {
        Timber.d("updateNotification");
        Video video = getCurrentVideo();
        if (video != null && allowBackgroundAudio()) {
            if (mediaSessionCompat != null && !mediaSessionCompat.isActive()) {
                mediaSessionCompat.setActive(true);
            }
            updateState();
            boolean isAppInBackground = getLifecycleCallback()
                    .map(BackgroundPlaybackLifeCycleCallback::isInBackground)
                    .orElse(false);
            NotificationUtils.showBackgroundPlaybackNotification(getApplicationContext(), video, mediaSessionCompat, isVideoPlaying(), isAppInBackground);
        } else {
            startForegroundNotification();
        }
    }

    /**
     * On Android O and later the service enters the foreground with a fixed notification id; on
     * older versions, or when no notification is built, nothing happens.
     */
    private void startForegroundNotification() {
        Timber.d("startForegroundNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationUtils.createForegroundServiceNotification(getApplicationContext());
            if (notification != null) {
                startForeground(7556756, notification);
            }
        }
    }

    /**
     * Closes the notification through NotificationUtils and turns the session off so it no longer
     * takes media buttons.
     */
    private void removeNotification() {
        Timber.d("removeNotification");
        NotificationUtils.closeForegroundNotification(getApplicationContext());
        if (mediaSessionCompat != null && mediaSessionCompat.isActive()) {
            mediaSessionCompat.setActive(false);
        }
    }

    /* =======================================================================
     * AudioManager Methods AudioManager Methods AudioManager Methods *
     * ======================================================================= */

    @Override
    public void onAudioFocusChange(int focusChange) {
        Timber.d("onAudioFocusChange %s", focusChange);
        // Focus losses have values of zero or below in AudioManager (LOSS -1, LOSS_TRANSIENT -2,
        // LOSS_TRANSIENT_CAN_DUCK -3), while gains are positive, so only losses pause. For linear
        // videos onActionPause is not called and only the player is paused.
        if (focusChange <= 0) {
            if (videoHelper != null) {
                if (!isCurrentLinearVideo()) {
                    videoHelper.onActionPause();
                }
                videoHelper.pausePlayer();
            }
        }
    }

    /**
     * True only when a current video exists and has type "linear"; false with no current video.
     */
    private boolean isCurrentLinearVideo() {
        return Optional.ofNullable(videoHelper.getCurrentVideo())
                .map(video -> video.checkVideoType("linear"))
                .orElse(false);
    }

    /* ==========================================
     * Inner Logic Inner Logic Inner Logic * ==========================================
     */

    public class PlayerBinder extends Binder {
        /**
         * Gives clients in the same process direct access to this service instance through the
         * binder returned by onBind.
         */
        public PlaybackServiceImpl getService() {
            return PlaybackServiceImpl.this;
        }
    }

}
