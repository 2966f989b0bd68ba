/*
 * Runs an 11-second countdown in 250 ms steps, reports the whole seconds left to an optional
 * listener, and calls onComplete when the time runs out. pause() drops the timer but keeps the
 * remaining time, so resume() continues from that point, while stopTimer() also zeroes the time.
 */
package com.prinorix.playback.helpers.cue;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public class AdsOptHelper implements AdsItemHelper{

    public interface OnAdsOptListener {
        void onUpdateTime(int currentTime);
        void onComplete();
    }

    private static final int TIME_OPTION_SCREEN = 11;
    /**
     * Remaining milliseconds, refreshed on each tick; it starts at 11,000.
     */
    private long currentTimeMillis = TimeUnit.SECONDS.toMillis(TIME_OPTION_SCREEN);
    private TimeCounter countDownTimer = null;

    private Optional<OnAdsOptListener> adsOptListener = Optional.empty();

    AdsOptHelper(OnAdsOptListener onAdsOptListener){
        this.adsOptListener = Optional.ofNullable(onAdsOptListener);
    }

    public void startTimer(){
        currentTimeMillis = TimeUnit.SECONDS.toMillis(TIME_OPTION_SCREEN);
        countDownTimer = new TimeCounter(currentTimeMillis, 250);
        countDownTimer.start();

    }

    void stopTimer(){
        if( countDownTimer != null ) {
            countDownTimer.cancel();
            currentTimeMillis = 0;
            countDownTimer = null;
        }
    }

    @Override
    public void pause(){
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void resume(){
        // Cancelling first stops two timers from ticking at once when resume is called while a
        // timer is already running.
        pause();
        countDownTimer = new TimeCounter(currentTimeMillis, 250);
        countDownTimer.start();
    }

    @Override
    public boolean isPlaying(){
        return countDownTimer != null;
    }

    @Override
    public int getEventDurationSec(){
        return 0;
    }

    private class TimeCounter extends CountDownTimer{

        TimeCounter(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish(){
            adsOptListener.ifPresent(OnAdsOptListener::onComplete);
            // Clears the timer reference after notifying, so isPlaying reports false once the
            // countdown has ended.
            stopTimer();
        }

        @Override
        public void onTick(long millisUntilFinished){
            currentTimeMillis = millisUntilFinished;
            // toSeconds truncates, so 10,750 ms left is reported as 10.
            adsOptListener.ifPresent(listener->listener.onUpdateTime((int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
        }
    }
}
