/*
 * Plays audio on a connected TV through Connect SDK as an IRadioPlayer, turning play, pause,
 * resume, stop and dispose into remote MediaControl requests and reporting results to a
 * RadioPlayer observer. playStream launches the media. Only its launch callback fills
 * launchSession and mediaControl, subscribes the play-state listener and starts a 100 ms position
 * poll on the main looper, and the other controls depend on that having happened. An int
 * currentState decides which commands are sent. The end of a stream is reported from a Finished
 * play state or, after a listener error, from the poll once position reaches duration.
 */
package com.prinorix.tv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prinorix.radio.IRadioPlayer;
import com.prinorix.radio.RadioPlayer;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class RemoteRadioPlayer implements IRadioPlayer {

    /**
     * Delay between position polls; handleMessage re-posts the message with this delay each time
     * it runs.
     */
    private final static int REFRESH_INTERVAL_MS = 100;
    private static final int MSG_UPDATE_STATUS = 1;
    /**
     * Built in the constructor because its callbacks write this instance's currentState and read
     * its observer. The same instance goes to subscribePlayState and later to removeListener, so
     * replacing it would leave the subscription attached.
     */
    public MediaControl.PlayStateListener playStateListener;

    private LaunchSession launchSession;
    private RadioPlayer.IRadioPlayerObserver observer;
    private ServiceSubscription<MediaControl.PlayStateListener> subscription;
    private MediaControl mediaControl;

    /**
     * Milliseconds from the latest getDuration reply; it stays 0 until the first reply, which
     * keeps the forced end check off.
     */
    private long totalDuration = 0;
    /**
     * Set only when the play-state listener reports an error; it then lets the poll simulate the
     * end once, after which it is cleared.
     */
    private boolean mForceEnd = false;
    private static final int STATE_STARTED = 200;
    private static final int STATE_STOPPED = 201;
    private static final int STATE_END = 204;
    private static final int STATE_PAUSED = 205;
    private static final int STATE_RESUMED = 206;
    /**
     * Starts at 0, which matches none of the constants, so before a successful launch pause,
     * resume and stop send nothing to the device and isBusy is false.
     */
    private int currentState;
    /**
     * Position in milliseconds from the latest poll reply; it keeps its last value after polling
     * stops.
     */
    private long currentPosition;

    public MediaPlayer mediaPlayer;

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public RemoteRadioPlayer(RadioPlayer.IRadioPlayerObserver observer, ConnectSDKManager connectSDKManager) {
        playStateListener = new MediaControl.PlayStateListener() {

            @Override
            public void onError(ServiceCommandError error) {
                Timber.d("PlayState Listener error = " + error);
                mForceEnd = true;
            }

            @Override
            public void onSuccess(MediaControl.PlayStateStatus playState) {
                Timber.d("PlayState changed | playState = " + playState);

                // Finished is the only state acted on; pause or play changed on the TV itself
                // leaves currentState untouched.
                switch (playState) {
                    case Unknown:
                        break;
                    case Idle:
                        break;
                    case Playing:
                        break;
                    case Paused:
                        break;
                    case Buffering:
                        break;
                    case Finished:
                        currentState = STATE_END;
                        if( RemoteRadioPlayer.this.observer!=null)
                            RemoteRadioPlayer.this.observer.onStreamEnd();
                        break;
                }
            }

        };

        // The media player is fetched once here, so a different device chosen after construction
        // is not picked up; playStream checks it for null.
        this.mediaPlayer = connectSDKManager.getTv().getMediaPlayer();
        this.observer = observer;
    }

    @Override
    public void playStream(String url, String title, String description, String imageUrl) {
        // Runs before launching: a paused previous stream is resumed first, and in any other state
        // this does nothing.
        resumeStream();

        if (mediaPlayer != null) {
            mediaPlayer.playMedia(url, "audio/mp3", title, description, imageUrl, false, new MediaPlayer.LaunchListener() {
                @Override
                public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
                    // These two fields are set only here, so pause, resume, stop and the poll all
                    // depend on a launch having succeeded.
                    launchSession = mediaLaunchObject.launchSession;
                    mediaControl = mediaLaunchObject.mediaControl;
                    mediaControl.play(null);

                    subscription = mediaControl.subscribePlayState(playStateListener);
                    // Starts the poll, which keeps re-posting itself while a session and control
                    // exist.
                    mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, REFRESH_INTERVAL_MS);

                    if( observer != null )
                        observer.onStreamStart();
                    // Set after onStreamStart, so observer code run from that callback still sees
                    // the previous state.
                    currentState = STATE_STARTED;

                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("playStream error " + error);
                }
            });
        } else Timber.e("mediaPlayer == null");

    }

    @Override
    public void pauseStream() {

        // Pause is sent only from a playing state. The state becomes PAUSED before the reply, so a
        // failed pause still leaves it PAUSED and a later resume is allowed.
        if (currentState == STATE_STARTED || currentState == STATE_RESUMED){
            currentState = STATE_PAUSED;

            mediaControl.pause(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if( observer != null )
                        observer.onStreamPaused();
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("pauseStream error");
                }
            });
        }
    }

    @Override
    public void resumeStream() {

        // Only a paused stream is resumed, and as in pauseStream the state changes before the
        // device replies.
        if (currentState == STATE_PAUSED) {
            currentState = STATE_RESUMED;

            mediaControl.play(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if( observer != null )
                        observer.onStreamResumed();
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("resumeStream error: " + error);
                }
            });
        }
    }

    @Override
    public int getCurrentPosition() {
        // Narrowing cast: a position above Integer.MAX_VALUE milliseconds, about 24.8 days, would
        // wrap to a negative or wrong value.
        return (int)currentPosition;
    }

    @Override
    public void stopStream() {
        if (currentState != STATE_STOPPED) {

            // A stop command goes to the device only while playing; from PAUSED or END the state
            // just becomes STOPPED and onSteamStop is not called.
            if (currentState == STATE_STARTED || currentState == STATE_RESUMED) {
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        if( observer != null )
                            observer.onSteamStop();
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        Timber.e("stopStream onError: " + error);
                    }
                });
            }

            currentState = STATE_STOPPED;
        }
    }

    @Override
    public void dispose(final OnDisposeSuccessListener listener) {
        // With an open session, teardown is asynchronous: the listener is detached and polling
        // cancelled at once, and the caller's listener runs only if closing succeeds, never on
        // error. Without a session the listener is called right away.
        if (launchSession != null) {
            if (subscription != null)
                subscription.removeListener(playStateListener);

            mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);

            launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    launchSession = null;
                    observer = null;
                    if (listener != null) listener.onSuccess();
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("dispose error: " + error);
                }
            });
            // Set without waiting for the close reply, so isBusy turns false immediately.
            currentState = STATE_STOPPED;
        } else {
            currentState = STATE_STOPPED;
            if (listener != null) listener.onSuccess();
        }
    }

    /**
     * Same teardown as dispose, reported through the return value. false means a close is pending
     * and runnable runs on success. true means there was no session, and runnable is not run. With
     * a session, currentState is left unchanged.
     */
    public boolean closeSession(final Runnable runnable) {

        if (launchSession != null) {
            if (subscription != null)
                subscription.removeListener(playStateListener);

            mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);

            launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    launchSession = null;
                    observer = null;
                    if (runnable != null) runnable.run();
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("Close session error: " + error);
                }
            });
            return false;
        } else {
            currentState = STATE_STOPPED;
            return true;
        }
    }

    @Override
    public boolean isBusy() {
        return currentState == STATE_STARTED || currentState == STATE_RESUMED;
    }

    /**
     * Bound to the main looper, so every poll tick is scheduled on the main thread; messages with
     * any other what value are ignored.
     */
    private Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_UPDATE_STATUS) {
                // Once the session or control is gone the message is not re-posted, which ends the
                // poll chain.
                if (launchSession != null && mediaControl != null) {
                    //Если не поддерживается обработка финала видео - то в конце симулируем ее
                    mediaControl.getPosition(new MediaControl.PositionListener() {
                        @Override
                        public void onSuccess(Long aLong) {
                            currentPosition = aLong;

                            // Duration is requested on every tick but arrives asynchronously, so
                            // the check below uses the duration from an earlier reply.
                            mediaControl.getDuration(new MediaControl.DurationListener() {
                                @Override
                                public void onSuccess(Long aLong) {
                                    setTotalDuration(aLong);
                                }

                                @Override
                                public void onError(ServiceCommandError error) {
                                }
                            });

                            // Both values are truncated to whole seconds before subtracting. With
                            // duration 180000 and position 179500 the gap is 180 - 179 = 1, not
                            // below 1, so nothing happens. At position 180000 the gap is 0 and the
                            // end fires once.
                            if (getTotalDuration() > 0 && mForceEnd && (float) TimeUnit.MILLISECONDS.toSeconds(getTotalDuration()) - TimeUnit.MILLISECONDS.toSeconds(aLong) < 1) {
                                Timber.d("Force Finish due to lack of State Support");
                                mForceEnd = false;
                                currentState = STATE_END;
                                if( observer != null )
                                    observer.onStreamEnd();
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });

                    mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, REFRESH_INTERVAL_MS);
                }
            }
        }
    };
}
