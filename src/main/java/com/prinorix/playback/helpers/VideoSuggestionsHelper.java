/*
 * Drives what happens after a video ends: it counts an autoplay, requests suggestions for the
 * finished video, and then either shows them with a ten-second countdown or decides at once what
 * comes next. When the countdown ends, or is skipped because no countdown duration is configured,
 * the video service's autoplay check chooses between playing the next episode and finishing, and
 * then the stored results are cleared. The listener receives every outcome. The countdown can be
 * paused and resumed in between, and it keeps its remaining time in currentTimeMillis.
 */
package com.prinorix.playback.helpers;

import android.os.CountDownTimer;

import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.VideoSuggestionsContent;
import com.prinorix.network.exception.DataRequestException;

import timber.log.Timber;

class VideoSuggestionsHelper {

    interface SuggestionListener {
        void playNextVideo(Video video, boolean autoplay);
        void onUpdateCountDownTimer(long currentTimeMillis);
        void onSuggestedResult(Video nextVideo, CODESContentObject[] suggestedItems);
        void onCompleted();
    }
    /**
     * Countdown length in milliseconds, used whenever a countdown starts from the beginning.
     */
    private static final int TIME_SCREEN = 10000; //10 sec
    private CountDownTimer countDownTimer = null;
    private SuggestionListener listener;
    private CODESContentObject[] suggestedItems = null;
    private Video nextVideo = null;

    /**
     * Milliseconds left on the countdown, updated on each tick so resume() can restart from where
     * pause() stopped; for example, paused with 6,400 ms left, resume starts a new 6,400 ms timer.
     */
    private long currentTimeMillis = TIME_SCREEN;


    VideoSuggestionsHelper(SuggestionListener listener){
        this.listener = listener;
    }

    void loadData(Video currentVideo, String screenSlug, String sectionSlug, long currentPosition, long totalDuration){
        if (currentVideo != null) {
            // The autoplay count goes up before the request is made, so a failed or empty response
            // must reset it, as the handlers below do.
            VideoServiceLiveData.instance().incrementAutoPlays((int) currentVideo.getDuration());
            if (App.graph() != null && App.graph().apiClient() != null) {
                // The reply arrives asynchronously in onSuggestionsLoaded; with no graph or API
                // client no request is made and no listener callback fires.
                App.graph().apiClient().getSuggestionsForVideo(currentVideo, screenSlug, sectionSlug,
							(int) currentPosition, container -> this.onSuggestionsLoaded(container));
            }
        }
        // Logged on every call, even for a null video, with both positions truncated to int.
        AnalyticsManager.logVideoFinished((int) currentPosition, (int) totalDuration);
    }

    private void onSuggestionsLoaded(ResponseContainer<VideoSuggestionsContent> container){
        try {
            // getData() throws DataRequestException for a failed request, which ends the flow the
            // same way as having no suggestions.
            processSuggestions(container.getData());
        } catch (DataRequestException ex) {
            Timber.e(ex);
            VideoServiceLiveData.instance().resetAutoPlays();
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    private void processSuggestions(VideoSuggestionsContent data){
        suggestedItems = data.getSuggestedContent();
        nextVideo = data.getNextEpisode();
        if (listener != null) {
            // A non-empty suggestion list and a next episode are both needed to offer anything;
            // otherwise the flow finishes without a countdown.
            if (suggestedItems == null || suggestedItems.length == 0 || nextVideo == null) {
                VideoServiceLiveData.instance().resetAutoPlays();
                listener.onCompleted();
                return;
            }

            boolean stopAutoplay = true;

            // The configured countdown duration only decides whether a countdown runs at all; the
            // countdown's length stays TIME_SCREEN.
            if (VideoServiceLiveData.instance() != null && VideoServiceLiveData.instance().getAutoplayCountdownDuration() > 0)
                stopAutoplay = false;

            if (stopAutoplay) {
                // With no countdown, the autoplay decision is made immediately and the timer is
                // never started.
                onTimerFinished();
                return;
            } else {
                listener.onSuggestedResult(nextVideo, suggestedItems);
            }
        }

        // The timer still starts when the listener is null.
        startTimer();
    }

    Video getNextVideo(){
        return this.nextVideo;
    }

    CODESContentObject[] getSuggestedItems(){
        return this.suggestedItems;
    }


    CODESContentObject getSuggestedItem(int position){
        if (suggestedItems != null && position >= 0 && position < suggestedItems.length) {
            return suggestedItems[position];
        }
        return null;
    }


    /**
     * Cancels the countdown, zeroes the remaining time and drops the results, so the getters
     * return null afterwards.
     */
    void stop() {
        destroyTimer();
        nextVideo = null;
        suggestedItems = null;
    }

    private void startTimer() {
        Timber.d("start timer");
        currentTimeMillis = TIME_SCREEN;
        countDownTimer = new TimeCounter(currentTimeMillis, 1000);
        countDownTimer.start();
    }

    /**
     * Builds a new timer from the saved remaining time rather than from TIME_SCREEN.
     */
    void resume() {
        countDownTimer =  new TimeCounter(currentTimeMillis, 1000);
        countDownTimer.start();
    }

     void pause() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

     boolean isPlaying(){
        return countDownTimer != null;
    }

    private void destroyTimer() {
        Timber.d("destroy Timer");
        pause();
        currentTimeMillis = 0;
    }

    private class TimeCounter extends CountDownTimer {

        TimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            onTimerFinished();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Saving the remaining time here is what lets pause and resume continue the same
            // countdown; values arrive about once per second.
            currentTimeMillis = millisUntilFinished;
            if (listener != null) {
                listener.onUpdateCountDownTimer(millisUntilFinished);
            }

        }
    }

    private void onTimerFinished() {
        // nextVideo is handed over before stop() below clears it, which is why stop() runs last.
        if (VideoServiceLiveData.instance().shouldAutoPlayVideo()) {
            if (nextVideo != null && listener != null) {
                listener.playNextVideo(nextVideo, false);
            }
        } else {
            VideoServiceLiveData.instance().resetAutoPlays();
            if (listener != null) {
                listener.onCompleted();
            }
        }
        stop();
    }

}
