/*
 * Polls a radio player every 500 ms on a Handler and passes the position in whole seconds to an
 * observer, until it reaches the duration given to startTick. startTick must run before resume,
 * because it creates the Handler that run and resume post to. stop removes pending callbacks and
 * sets the Handler to null, so a later resume needs a fresh startTick.
 */
package com.prinorix.radio;

import android.os.Handler;

import timber.log.Timber;

public class ProgressTimer implements Runnable {

    private ITimerObservable observer;
    private IRadioPlayer radioPlayer;

    /**
     * Null while stopped; startTick creates it on the Looper of the calling thread.
     */
    private Handler handler = null;
    private long duration;
    private long progress;

    void setRadioPlayer(IRadioPlayer radioPlayer) {
        Timber.d("setRadioPlayer: " + radioPlayer);
        this.radioPlayer = radioPlayer;
    }

    void setObserver(ITimerObservable observer) {
        Timber.d("setObserver: " + observer);
        this.observer = observer;
    }

    @Override
    public void run() {

        if (radioPlayer != null) {
            try {
                // Integer division truncates milliseconds to whole seconds, e.g. 2999 gives 2; a
                // failing or missing player counts as 0.
                progress = (int) Math.ceil(radioPlayer.getCurrentPosition() / 1000);
            } catch (Exception e) {
                progress = 0;
            }
        } else {
            progress = 0;
        }
        // Progress is compared directly with duration; once reached the loop ends instead of
        // reposting.
        if (progress >= this.duration) {
            stop();
        } else {
            handler.postDelayed(this, 500);
        }

        // The observer is told after scheduling, so it also gets the final tick that stopped the
        // timer.
        if (observer != null) {
            observer.onTick(progress);
        }
    }

    public void stop() {
        Timber.d("stop");
        if (handler != null) {
            handler.removeCallbacks(this);
            handler = null;
        }
    }

    public void resume() {
        handler.postDelayed(this, 500);
    }

    void startTick(long duration) {
        Timber.d("start");
        progress = 0;
        this.duration = duration;

        // Clears any running loop first, so a restart never leaves two loops posting at once.
        stop();
        handler = new Handler();
        handler.postDelayed(this, 500);
    }

    public interface ITimerObservable {
        void onTick(long progress);
    }
}
