/*
 * Casts media to a connected TV through Connect SDK as a StreamManager and passes playback events
 * to a TVStateObserver as integer state codes, position, volume and duration. startStream launches
 * the media. Only its success callback stores launchSession and mediaControl, subscribes the
 * play-state listener when the device supports it and starts a 20 ms polling executor, and later
 * controls and the poll depend on those fields. Position replies update the observer and trigger a
 * duration request. Without a play-state subscription, the end of playback is simulated from
 * position and duration. closeSession stops polling and closes the launch, while dispose only
 * releases the observer and playback flags.
 */
package com.prinorix.tv;

import android.content.Context;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.StreamManager;
import com.prinorix.radio.TVStateObserver;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

public class TVManager implements StreamManager {
    /**
     * Period of the fixed-rate poll; each tick only issues a getPosition request, whose reply
     * arrives separately.
     */
    private static final int REFRESH_INTERVAL_MS = 20;

    private LaunchSession launchSession;
    private MediaControl mediaControl;
    private ServiceSubscription<MediaControl.PlayStateListener> subscription;
    /**
     * Milliseconds, written only by durationListener; it stays 0 until the first reply, which
     * keeps the forced end off.
     */
    private long totalDuration;
    /**
     * Set when the device lacks play-state subscription or the listener reports an error, and
     * cleared once the simulated end fires.
     */
    private boolean forceEnd = false;
    private ConnectSDKManager connectSDKManager;
    /**
     * Set true on a successful launch or play, and false on a successful pause or stop and in
     * dispose; play-state events do not change it.
     */
    private boolean isPlaying;
    private TVStateObserver observer;
    /**
     * Single-thread scheduler for polling; it is replaced, not reused, each time polling restarts.
     */
    private ScheduledThreadPoolExecutor executor;

    public TVManager(Context context) {
        connectSDKManager = App.graph().connectSDKManager();
    }

    private void initUpdateTimer() {
        // Shutting down the previous executor first keeps a single poll running when a stream is
        // restarted or reconnected.
        destroyUpdateTimer();
        executor = new ScheduledThreadPoolExecutor(1);
        executor.scheduleAtFixedRate(() -> updatePosition(), 0, REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void destroyUpdateTimer() {
        if (executor != null) {
            // After shutdown the periodic task is not run again; a tick already in progress still
            // completes.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Runs on the executor thread, not the main thread; positionListener handles the answer.
     */
    private void updatePosition() {
        Timber.d("Updating information");

        if (launchSession != null && mediaControl != null) {
            // Devices without the Position capability are never polled, so neither position nor
            // the simulated end reaches the observer.
            if (connectSDKManager.getTv() != null && connectSDKManager.getTv().hasCapability(MediaControl.Position)) {
                mediaControl.getPosition(positionListener);
            }
        }
    }

    @Override
    public void startStream(String url, Object object) {
        // Delegates to the full overload with a video/mp4 type, fixed title, description and
        // artwork, and a null observer, so nothing is reported back for streams started this way.
        startStream(url, "video/mp4", "Sintel Trailer", "Blender Open Movie Project", "http://ec2-54-201-108-205.us-west-2.compute.amazonaws.com/samples/media/videoIcon.jpg", null);
    }

    /**
     * Attaches a new observer to an already launched session and restarts polling; the play-state
     * listener is not subscribed again.
     */
    public void reconnectToStream(TVStateObserver observer) {
        Timber.d("reconnectToStream ");
        this.observer = observer;

        initUpdateTimer();
    }

    public void startStream(String videoPath, String contentType, String title, String desc, String artworkURL, TVStateObserver observer) {
        // A null or empty path returns before anything changes, keeping the current observer and
        // subscription.
        if (videoPath == null || videoPath.length() == 0) {
            Timber.e("Can't start stream - bad videoPath");
            return;
        }

        // The observer is replaced before the TV checks below, so a start that fails there still
        // detaches the previous observer without notifying it.
        this.observer = observer;
        Timber.d("startStream " + videoPath);
        // Detaching the old subscription before relaunch keeps events from the previous media away
        // from the new observer.
        if (subscription != null)
            subscription.removeListener(playStateListener);

        if (connectSDKManager == null || connectSDKManager.getTv() == null) {
            Timber.e("Can't start stream");
            return;
        }

        if (connectSDKManager.getTv().getMediaPlayer() == null) {
            Timber.e("Cant' start stream");
            return;
        }

        connectSDKManager.getTv().getMediaPlayer().playMedia(videoPath, contentType, title, desc, artworkURL, false, new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
                Timber.d("playMedia onSuccess");

                launchSession = mediaLaunchObject.launchSession;
                mediaControl = mediaLaunchObject.mediaControl;
                // Playback is started with no response listener, so a failure of this request is
                // not reported.
                mediaControl.play(null);


                // Without this capability no subscription exists, so forceEnd is set and the end
                // is simulated from the polled position.
                if (connectSDKManager != null && connectSDKManager.getTv() != null && connectSDKManager.getTv().hasCapability(MediaPlayer.MediaInfo_Subscribe)) {
                    subscription = mediaControl.subscribePlayState(playStateListener);
                } else {
                    forceEnd = true;
                }

                // Polling starts whether or not a subscription exists, since position and duration
                // come only from the poll.
                initUpdateTimer();

                if (connectSDKManager != null && connectSDKManager.getTv() != null && connectSDKManager.getTv().getVolumeControl() != null) {
                    connectSDKManager.getTv().getVolumeControl().getVolume(getVolumeListener);
                }

                if (TVManager.this.observer != null) {
                    // 100 is sent when the launch succeeds; 103 is sent from the error path below
                    // and from failed stop, pause and play requests.
                    TVManager.this.observer.onRadioStateChanged(100);
                }

                isPlaying = true;
            }

            @Override
            public void onError(ServiceCommandError error) {
                Timber.w("playMedia onError: " + error.getMessage());

                if (TVManager.this.observer != null) {
                    TVManager.this.observer.onRadioStateChanged(103);
                }
            }
        });
    }

    @Override
    public void stopStream() {
        // Without a launched control nothing is sent and the observer stays attached.
        if (mediaControl != null) {
            Timber.d("stopStream try to stop media");
            mediaControl.stop(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Timber.d("stopStream onSuccess");
                    isPlaying = false;
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.d("stopStream onError");
                    if (observer != null) {
                        observer.onRadioStateChanged(103);
                    }
                }
            });

            // Cleared right after the request is sent, so any callback that runs after this line,
            // including this stop's onError, finds no observer; the session and polling stay open
            // until closeSession.
            observer = null;

        } else Timber.d("stopStream no media");
    }


    @Override
    public void toggleStream() {
        Timber.d("toggleStream");
        if (connectSDKManager.isPlayingOnTVApp()) {
            connectSDKManager.sendTVCommand("state://playpause");
        } else if (mediaControl != null) {
            if (isPlaying) {
                mediaControl.pause(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        isPlaying = false;
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (observer != null) {
                            observer.onRadioStateChanged(103);
                        }
                    }
                });
            } else {
                mediaControl.play(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        isPlaying = true;
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (observer != null) {
                            observer.onRadioStateChanged(103);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void dispose(boolean withFullCleaning) {
        Timber.d("dispose");

        // Only the observer, the playing flag, auto-play and the current episode are reset here;
        // the launch session, subscription and polling executor are left to closeSession.
        if (observer != null) {
            observer.clear();
            observer = null;
        }

        isPlaying = false;
        clearAutoPlay();
        RadioHolder.setCurrentEpisode(null);
    }

    /**
     * Empty, so the call from dispose has no effect.
     */
    @Override
    public void clearAutoPlay() {

    }

    public void seekTo(final int seek) {
        if (connectSDKManager.getTv() != null && mediaControl != null && connectSDKManager.getTv().hasCapability(MediaControl.Seek)) {
            mediaControl.seek(TimeUnit.SECONDS.toMillis(seek), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Timber.d("seek onSuccess " + seek);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.d("seek onError " + seek);
                }
            });
        } else if (connectSDKManager.getTv() != null && connectSDKManager.isPlayingOnTVApp()) {
            connectSDKManager.sendTVCommand("state://seek/" + seek);
        } else Timber.w("seek doesn't support");
    }


    /**
     * Needs the Rewind capability and a launched control; otherwise only a warning is logged.
     */
    public void rewind() {
        if (connectSDKManager.getTv() != null && mediaControl != null && connectSDKManager.getTv().hasCapability(MediaControl.Rewind)) {

            mediaControl.rewind(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Timber.d("rewind onSuccess ");
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.w("rewind onError");
                }
            });
        } else {
            Timber.w("rewind doesn't support");
        }

    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    @Override
    public boolean isSessionLaunched() {
        // True only while a session exists and an observer is attached, so a Finished event or
        // stopStream, which drop the observer, make this false before the session is closed.
        return launchSession != null && observer != null;
    }

    public boolean hasVolumeCapability() {
        if (connectSDKManager.getTv() != null) {
            return connectSDKManager.getTv().hasCapability(VolumeControl.Volume_Get);
        } else return false;
    }

    /**
     * Gated on the Volume_Get capability; true means the set request was sent with no response
     * listener, not that it succeeded.
     */
    public boolean setVolume(float v) {
        if (connectSDKManager.getTv() != null && connectSDKManager.getTv().hasCapability(VolumeControl.Volume_Get)) {
            connectSDKManager.getTv().getVolumeControl().setVolume(v, null);
            return true;
        } else return false;

    }

    /**
     * false means closing is pending and runnable runs only on success; true means there was no
     * session and runnable is not run. Listener and polling are removed before the close is sent,
     * so no position reaches the observer meanwhile.
     */
    @Override
    public boolean closeSession(final Runnable runnable) {
        Timber.d("close session");

        if (launchSession != null) {
            if (subscription != null) {
                subscription.removeListener(playStateListener);
            }

            destroyUpdateTimer();

            launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    launchSession = null;
                    observer = null;

                    if (runnable != null) {
                        runnable.run();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("Close session error " + error.getMessage());
                }
            });
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setRemoteContent(JSONObject jsonObject) {
        Timber.d("setRemoteContent");

        if (observer != null) {
            observer.setRemoteContent(jsonObject);
        }
    }

    /**
     * A field initializer, so it exists before any method subscribes or removes it; the same
     * instance is used for both.
     */
    private MediaControl.PlayStateListener playStateListener = new MediaControl.PlayStateListener() {

        @Override
        public void onError(ServiceCommandError error) {
            Timber.d("Playstate Listener error = " + error.getMessage());
            forceEnd = true;
        }

        @Override
        public void onSuccess(MediaControl.PlayStateStatus playState) {
            Timber.d("Playstate changed | playState = " + playState + " ");
            // Playing and Paused map to 105 and 104, Finished to 102; Unknown, Idle and Buffering
            // are ignored. Finished also drops the observer, so later position ticks report
            // nothing.
            switch (playState) {
                case Unknown:
                    break;
                case Idle:
                    break;
                case Playing:
                    if (observer != null) {
                        observer.onRadioStateChanged(105);
                    }
                    break;
                case Paused:
                    if (observer != null) {
                        observer.onRadioStateChanged(104);
                    }
                    break;
                case Buffering:
                    break;
                case Finished:
                    if (observer != null) {
                        observer.onRadioStateChanged(102);
                        observer = null;
                    }
                    break;
            }
        }
    };

    /**
     * Used once per successful launch to send the starting volume to the observer.
     */
    private VolumeControl.VolumeListener getVolumeListener = new VolumeControl.VolumeListener() {
        @Override
        public void onError(ServiceCommandError error) {
            Timber.d("Error getting Volume: " + error.getMessage());
        }

        @Override
        public void onSuccess(Float volume) {
            if (observer != null) {
                observer.onVolumeChanged(volume);
            }
        }
    };


    private MediaControl.DurationListener durationListener = new MediaControl.DurationListener() {
        @Override
        public void onSuccess(Long aLong) {
            //Set duration
            setTotalDuration(aLong);
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    /**
     * Does nothing unless both the TV and an observer are present, so after a Finished event or
     * stopStream the poll keeps running without effect.
     */
    private MediaControl.PositionListener positionListener = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Long aLong) {
            Timber.d("positionListener onSuccess");
            if (connectSDKManager.getTv() != null && observer != null) {
                observer.onPositionChanged(aLong);
                // Duration is requested through the TV's MediaControl rather than the launch's,
                // and its reply arrives later, so the check below uses the duration from an
                // earlier tick.
                connectSDKManager.getTv().getMediaControl().getDuration(durationListener);

                long totalDuration = getTotalDuration();
                // Simulate the end when the device cannot report the play state
                if (totalDuration > 0 && forceEnd && (float) TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MILLISECONDS.toSeconds(aLong) < 2) {
                    Timber.d("Force Finish due to lack of State Support");
                    forceEnd = false;
                    if (observer != null) {
                        observer.onRadioStateChanged(102);
                        observer = null;
                    }

                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    @Override
    public int getGlobalRadioIconImage() {
        return R.drawable.now_playing_redirect_tv;
    }
}
