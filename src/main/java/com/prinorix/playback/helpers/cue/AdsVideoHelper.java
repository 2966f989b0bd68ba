/*
 * Plays a video ad in its own ExoPlayer and reports its progress and its end to an optional
 * listener. openVASTVideo stores the cue's first VAST ad in ContentManager, sends its impression,
 * start and creative-view tracking, and opens the media URL; the player's state callbacks then
 * record the duration and mark the ad ready. startTimer runs a background loop that reads the
 * position through the main handler every 250 ms, sends the seconds left to the listener and fires
 * each quartile tracking event once. The end of playback or a player error leads to tryComplete,
 * which reports whether the ad ran to its end. The loop and the player callbacks share
 * counterStarted, currentTime and isPlaying.
 */
package com.prinorix.playback.helpers.cue;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.prinorix.app.App;
import com.prinorix.entity.VAST;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.ad.Ad;
import com.prinorix.manager.ContentManager;
import com.connectsdk.core.Util;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.concurrent.CompletableFuture;

import timber.log.Timber;

class AdsVideoHelper implements Player.EventListener, AdsItemHelper {

    interface OnAdsVideoListener {
        void onUpdateTime(int currentTime);
        void onVideoReady();
        void onVideoAdsCompleted(boolean displayed);
        Ad getPackage();
    }

    /**
     * Starting value, in seconds, of currentTime each time the countdown loop begins.
     */
    private static final double DEFAULT_TIME = 30;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private String currentUrl = null;
    /**
     * Set only by onPlayerStateChanged: true while the player is ready and meant to play, false
     * during buffering, while paused or after the end.
     */
    private boolean isPlaying = false;
    private Optional<OnAdsVideoListener> onAdsVideoListener = Optional.empty();

    AdsVideoHelper(Context context){
        initPlayer(context);
    }

    private void initPlayer(Context context) {
        if (player == null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector();
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
            // Registering this helper routes state changes and errors into onPlayerStateChanged
            // and onPlayerError.
            player.addListener(this);
        }
    }

    /**
     * Ends the countdown and frees the player; the helper is not used after this.
     */
    void release() {
        counterStarted = false;
        // The listener is removed before release so that no further state callbacks reach this
        // helper.
        player.removeListener(this);
        player.release();
    }

    void setOnAdsVideoListener(OnAdsVideoListener onAdsVideoListener){
        this.onAdsVideoListener = Optional.ofNullable(onAdsVideoListener);
    }

    /**
     * Seconds left, as last computed by the countdown loop; tryComplete uses it to decide whether
     * the ad was shown to its end.
     */
    private double currentTime = DEFAULT_TIME;
    /**
     * Keeps the countdown loop running; clearing it from any thread ends the loop at its next
     * check.
     */
    private boolean counterStarted = false;

    void setPlayerView(final PlayerView playerView){
        // Moves the player's video output from the previous view, which is null on the first call,
        // to the new one.
        PlayerView.switchTargetView(player, this.playerView, playerView);

        this.playerView = playerView;
        // Hides the built-in playback controls.
        this.playerView.setUseController(false);
        this.playerView.requestFocus();
    }

    /**
     * Open URL in player
     * @param url Resource url
     */
    void openUrl(final String url) {
        if(url == null){
            return;
        }

        Timber.d("openUrl: %s", url);

        // Reopening the current URL only resumes, so playback continues from its position instead
        // of preparing the source again; stopTimer and tryComplete clear currentUrl to force a
        // fresh prepare.
        if(url.equals(currentUrl)){
            resume();
        }else{
            currentUrl = url;

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                                                               App.getInstance().buildDataSourceFactory(new DefaultBandwidthMeter()),
                                                               new DefaultExtractorsFactory()).createMediaSource(Uri.parse(url));
            player.prepare(mediaSource);
            // Playback starts by itself once enough is buffered, which brings the player to
            // STATE_READY and triggers onVideoReady.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause(){
        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    @Override
    public void resume(){
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }


    @Override
    public int getEventDurationSec(){
        int eventDuration= 0;
        if(player != null){
            try {
                // Elapsed playback truncated to seconds: 12,900 ms gives 12, while zero or a
                // lookup failure gives 0.
                if (player.getCurrentPosition() > 0) {
                    eventDuration = (int) TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition());
                }
            } catch (java.lang.IndexOutOfBoundsException e) {
                Timber.e("AdsVideoHelper - getEventDurationSec Index Out Of Bounds");
            }
        }
        return eventDuration;
    }

    /**
     * Created on the thread that builds the helper, so posted work runs on that thread; position
     * reads and listener calls both go through it.
     */
    private Handler mainHandler = new Handler();
    /**
     * Ad length in milliseconds, taken from the player each time it reports STATE_READY; it is 0
     * until then.
     */
    private long duration = 0;

    private long getDurationSec(){
        return TimeUnit.MILLISECONDS.toSeconds(duration);
    }

    private long getCurrentPositionSec(){
        // get() blocks until the handler thread runs the read, so this must be called from another
        // thread, as the countdown loop does; any failure returns 0.
        try{
            return getPlayerPositionSec(mainHandler, player).get();
        }catch(ExecutionException | InterruptedException | IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        return 0;
    }

    public static CompletableFuture<Long> getPlayerPositionSec(Handler handler, Player player){
        CompletableFuture<Long> completableFuture = new CompletableFuture<>();
        // The player is read on the handler's thread, and the result is passed back through the
        // future.
        handler.post(() -> completableFuture.complete(TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition())));
        return completableFuture;
    }

    @Override
    public boolean isPlaying(){
        return isPlaying;
    }

    private Runnable countDown =  () -> {
        // This is set inside the new thread, so it becomes true only once that thread starts
        // running.
        counterStarted = true;
        currentTime = DEFAULT_TIME;

        while(counterStarted) {
            try {
                if(isPlaying()){
                    // Both terms are whole seconds, so a 30-second ad at 27 s gives 3, and the
                    // loop ends once the value reaches 0.
                    currentTime = getDurationSec() - getCurrentPositionSec();

                    // Listener updates are posted to the handler thread instead of being called
                    // from this background thread.
                    mainHandler.post(() -> onAdsVideoListener.ifPresent(listener-> listener.onUpdateTime((int) currentTime)));

                    //750ms almost a second before that if its less than, its N meaning not skipped, otherwise it has been skipped
                    if(currentTime <= 0.749){
                        counterStarted = false;
                    }
                }else{
                    // While the player is not playing, one second or less left counts as finished:
                    // currentTime becomes 0, so tryComplete will count the ad as displayed.
                    if(currentTime < 1.499){
                        currentTime = 0;
                        counterStarted = false;
                    }
                }

                // Runs on every pass, whether playing or not, so quartile events are checked
                // against the latest position.
                checkVAST(getCurrentPositionSec());
                // The 250 ms sleep sets the polling rate; caught interruptions and null pointers
                // are only printed, and the loop goes on until counterStarted is false.
                Thread.sleep(250);
            }catch (InterruptedException | NullPointerException e){
                e.printStackTrace();
            }
        }
    };

    public void startTimer(){
        Timber.d("Timer start already started - %s", counterStarted);

        // A new thread starts only when no loop is marked as running.
        if(!counterStarted) {
            new Thread(countDown).start();
        }
    }

    public void stopTimer(){
        Timber.d("Timer stop already stopped - %s", !counterStarted);

        // Ends the loop, pauses playback and clears currentUrl, so opening the same URL later
        // prepares it again.
        counterStarted = false;
        pause();
        currentUrl = null;
    }

    void openVASTVideo(final Cue cue) {
        // Needs a cue whose first VAST ad is present and parsed; anything else reports completion
        // at once with displayed set to false.
        if(cue != null && cue.getVastAds() != null && cue.getVastAds().size() > 0 && cue.getVastAds().get(0) != null && ((VAST) cue.getVastAds().get(0)).mParsedAd != null){

            // Storing the VAST in ContentManager is what lets checkVAST, running on the loop
            // thread, find it and track its progress events.
            ContentManager.getInstance().setCurrentVAST((VAST) cue.getVastAds().get(0));

            com.prinorix.entity.VAST currentVAST = ContentManager.getInstance().getCurrentVAST();
            if (currentVAST != null) {
                // Each tracking list is sent only if it has URLs, in the order impression, start,
                // creative view, and all of this happens before playback is opened.
                if(currentVAST.mImpressionURLs != null && currentVAST.mImpressionURLs.size() > 0) {

                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVAST.mImpressionURLs, "Impression");
                }

                if(currentVAST.mStartURLs != null && currentVAST.mStartURLs.size() > 0) {

                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVAST.mStartURLs, "Start");
                }

                if(currentVAST.mCreativeViewURLs != null && currentVAST.mCreativeViewURLs.size() > 0) {

                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVAST.mCreativeViewURLs, "Creative View");//creativeView
                }
            }
            openUrl(((VAST) cue.getVastAds().get(0)).mParsedAd.getUrl());
        }else{
            // Called directly, unlike the posted completion in tryComplete.
            onAdsVideoListener.ifPresent(listener-> listener.onVideoAdsCompleted(false));
        }
    }

    /**
     * Fires each quartile once: an event is sent when its tracking list has URLs, its threshold is
     * still in mProgressEvents and the position in whole seconds is past that threshold.
     */
    private static void checkVAST(long currentPosSec){
        VAST currentVAST = ContentManager.getInstance().getCurrentVAST();
        if(currentVAST != null && currentVAST.mProgressEvents != null){
            if(currentVAST.mFirstQuartileURLs != null && currentVAST.mFirstQuartileURLs.size() > 0){
                if(currentVAST.mProgressEvents.get("firstQuartile") != null && currentPosSec > Double.parseDouble(currentVAST.mProgressEvents.get("firstQuartile"))){
                    // Removing the key before sending stops later polls from sending it again; for
                    // example, with firstQuartile at "7.5", the poll at 8 s sends it and later
                    // polls skip it.
                    currentVAST.mProgressEvents.remove("firstQuartile");
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVAST.mFirstQuartileURLs, "First Quartile");
                    if(ContentManager.getInstance().omidMediaEvents != null) {
                        // The measurement event runs on the UI thread because checkVAST is called
                        // from the countdown thread; an IllegalStateException there is only
                        // printed.
                        Util.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ContentManager.getInstance().omidMediaEvents.firstQuartile();
                                    Timber.d("OMSDK - First Quartile");
                                }catch (IllegalStateException e ){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
            }

            // Same once-only rule as the first quartile, keyed by midpoint.
            if(currentVAST.mMidpointURLs != null && currentVAST.mMidpointURLs.size() > 0) {
                if (currentVAST.mProgressEvents.get("midpoint") != null && currentPosSec > Double.parseDouble(currentVAST.mProgressEvents.get("midpoint"))) {
                    currentVAST.mProgressEvents.remove("midpoint");
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVAST.mMidpointURLs, "Midpoint");
                    if(ContentManager.getInstance().omidMediaEvents != null) {
                        Util.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ContentManager.getInstance().omidMediaEvents.midpoint();
                                    Timber.d("OMSDK - Midpoint");
                                }catch (IllegalStateException e ){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }

            // Same once-only rule, keyed by thirdQuartile.
            if(currentVAST.mThirdQuartileURLs != null && currentVAST.mThirdQuartileURLs.size() > 0) {
                if (currentVAST.mProgressEvents.get("thirdQuartile") != null && currentPosSec > Double.parseDouble(currentVAST.mProgressEvents.get("thirdQuartile"))) {
                    currentVAST.mProgressEvents.remove("thirdQuartile");
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(currentVAST.mThirdQuartileURLs, "Third Quartile");
                    if(ContentManager.getInstance().omidMediaEvents != null) {
                        Util.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ContentManager.getInstance().omidMediaEvents.thirdQuartile();
                                    Timber.d("OMSDK - Third Quartile");
                                }catch (IllegalStateException e ){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }
    }


    private void tryComplete(){

        //750ms almost a second before that if its less than, its N meaning not skipped, otherwise it has been skipped
        boolean displayed = currentTime <= 0.749;

        // Completion is reported only when the player is not playing. The flag comes from the
        // loop's last value: 0 after a full run gives true, while an error with 12 s left gives
        // false.
        if (!isPlaying()) {
            // Clearing currentUrl makes the next openUrl prepare the source again, even for the
            // same URL.
            currentUrl = null;
            if(player != null){
                player.stop();
            }

            // Posted, so the listener is called on the handler's thread.
            mainHandler.post(() -> onAdsVideoListener.ifPresent(listener-> listener.onVideoAdsCompleted(displayed)));
        }
    }


    /**
     * The remaining Player.EventListener callbacks have nothing to do and are left empty.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    @Override
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // A buffering or paused player counts as not playing; this gates the loop's time
        // calculation and lets tryComplete report.
        isPlaying = playbackState == Player.STATE_READY && playWhenReady;

        // This runs on every READY report, including ones caused only by a change of
        // playWhenReady, so onVideoReady can fire more than once per ad.
        if (playbackState == Player.STATE_READY) {
            duration = player.getDuration();
            onAdsVideoListener.ifPresent(OnAdsVideoListener::onVideoReady);
        } else if ((playbackState == Player.STATE_ENDED) && playWhenReady) {
            // isPlaying is already false at this point, so tryComplete always reports here; the
            // complete and close tracking events follow.
            tryComplete();

            ContentManager.handleCompleteTrackingEvent();
            ContentManager.handleCloseTrackingEvent();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Timber.e("Error %s", error.getMessage());
        // Reports completion only if isPlaying is already false when the error arrives.
        tryComplete();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onSeekProcessed() {}
}
