/*
 * Times a static ad. The countdown length comes from the listener's ad package, with 10 seconds as
 * the fallback, and it ticks every 250 ms, sending the whole seconds left to the listener. When it
 * finishes, the listener learns whether the ad ran to its end, judged from the remaining time that
 * the last tick recorded. pause() and resume() carry the remaining time over from one timer to the
 * next.
 */
package com.prinorix.playback.helpers.cue;

import android.os.CountDownTimer;

import com.prinorix.entity.cues.ad.Ad;
import com.prinorix.entity.cues.ad.AdStatic;
import com.prinorix.entity.cues.ad.StaticPackage;

import java.util.concurrent.TimeUnit;

import java8.util.Optional;

class AdsStaticHelper implements AdsItemHelper{

    interface OnAdsStaticListener {
        void onUpdateTime(int currentTime);
        Ad getPackage();
        void onComplete(boolean displayed);
    }

    /**
     * Default of 10 seconds, replaced in startTimer by the package duration when that is positive.
     */
    private long currentTimeMillis = TimeUnit.SECONDS.toMillis(10);
    private TimeCounter countDownTimer = null;
    private Optional<OnAdsStaticListener> adsStaticListener;

    AdsStaticHelper(OnAdsStaticListener onAdsVideoListener){
        adsStaticListener = Optional.ofNullable(onAdsVideoListener);
    }

    void startTimer(){
        long duration = getDuration();
        // A zero result means the package or its duration was missing, so the previous value is
        // kept.
        if(duration > 0){
            currentTimeMillis = duration;
        }
        countDownTimer = new TimeCounter(currentTimeMillis, 250);
        countDownTimer.start();
    }

    void stopTimer(){
        if(countDownTimer != null){
            countDownTimer.cancel();
            currentTimeMillis = 0;
            countDownTimer = null;
        }
    }

    private long getDuration(){
        // Any null step yields 0. The Ad must be an AdStatic and its duration a whole number of
        // seconds; for example "15" becomes 15,000 ms, while a non-numeric string makes parseLong
        // throw.
        return adsStaticListener.map(OnAdsStaticListener::getPackage)
                                .map(o -> (AdStatic) o)
                                .map(AdStatic::getFirstPackage)
                                .map(StaticPackage::getDuration)
                                .map(Long::parseLong)
                                .map(TimeUnit.SECONDS::toMillis)
                                .orElse(0L);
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
        pause();
        countDownTimer = new TimeCounter(currentTimeMillis, 250);
        countDownTimer.start();
    }

    @Override
    public int getEventDurationSec(){
        // Reports the configured ad length, not the time elapsed; for example a duration of "15"
        // gives 15.
        return (int) TimeUnit.MILLISECONDS.toSeconds(getDuration());
    }

    @Override
    public boolean isPlaying(){
        return countDownTimer != null;
    }

    private class TimeCounter extends CountDownTimer{

        TimeCounter(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish(){
            adsStaticListener.ifPresent(listener -> {

                //750ms almost a second before that if its less than, its N meaning not skipped, otherwise it has been skipped
                boolean displayed = currentTimeMillis <= 749;

                    // For example, a last tick at 600 ms left counts as displayed.
                    listener.onComplete(displayed);
                    stopTimer();
                });
        }

        @Override
        public void onTick(long millisUntilFinished){
            currentTimeMillis = millisUntilFinished;
            adsStaticListener.ifPresent(listener->listener.onUpdateTime((int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
        }
    }
}
