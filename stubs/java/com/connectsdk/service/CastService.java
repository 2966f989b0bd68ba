// Stand-in for Connect SDK's Cast service. The stand-in TV plays media through it: it keeps the
// play state, position and volume, answers the media requests from them and records every
// request. Nothing is sent anywhere. With pairing on, it first asks for the viewer's OK on the TV
// (first-screen pairing), which the viewer gives a few seconds later.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    // Length the stand-in TV gives every media item it plays.
    public static final long MEDIA_DURATION_MS = 10 * 60 * 1000;
    private static final long REWIND_STEP_MS = 10 * 1000;
    private static final long PAIRING_ACCEPT_MS = 5000;

    private static String applicationID;

    private final List<PlayStateListener> playStateListeners = new CopyOnWriteArrayList<>();
    private PlayStateStatus playState = PlayStateStatus.Idle;
    private String mediaUrl;
    private long positionMs;
    private long playingSince;
    private float volume = 0.5f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pairingAccepted = () -> {
        record("paired");
        paired = true;
        super.connect();
    };
    private boolean paired;

    public CastService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static void setApplicationID(String id) {
        applicationID = id;
    }

    public static String getApplicationID() {
        return applicationID;
    }

    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>(Arrays.asList(MediaPlayer.Capabilities));
        capabilities.add(MediaControl.Position);
        capabilities.add(MediaControl.Seek);
        capabilities.add(MediaControl.Rewind);
        capabilities.add(VolumeControl.Volume_Get);
        setCapabilities(capabilities);
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public void connect() {
        // Connect SDK's Cast service never asks for pairing; here, with pairing ON, a call during
        // the 5 s wait restarts it, and once accepted, later connects go straight through.
        if (paired || DiscoveryManager.getInstance().getPairingLevel() != DiscoveryManager.PairingLevel.ON) {
            super.connect();
            return;
        }
        record("pairing " + PairingType.FIRST_SCREEN);
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onPairingRequired(this, PairingType.FIRST_SCREEN, null);
            }
        });
        handler.removeCallbacks(pairingAccepted);
        handler.postDelayed(pairingAccepted, PAIRING_ACCEPT_MS);
    }

    @Override
    public void cancelPairing() {
        super.cancelPairing();
        handler.removeCallbacks(pairingAccepted);
    }

    @Override
    public void playMedia(String url, String mimeType, String title, String description, String iconSrc,
            boolean shouldLoop, LaunchListener listener) {
        // description and iconSrc are ignored here; Connect SDK's puts them in the media metadata
        // it sends to the receiver.
        record("playMedia " + url + " " + mimeType + " " + title);
        synchronized (this) {
            mediaUrl = url;
            positionMs = 0;
            playingSince = SystemClock.elapsedRealtime();
        }
        setPlayState(PlayStateStatus.Playing);
        LaunchSession session = new LaunchSession(this);
        Util.postSuccess(listener, new MediaLaunchObject(session, this));
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        record("play");
        if (mediaUrl != null) {
            setPlayState(PlayStateStatus.Playing);
        }
        Util.postSuccess(listener, null);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        record("pause");
        if (mediaUrl != null) {
            setPlayState(PlayStateStatus.Paused);
        }
        Util.postSuccess(listener, null);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        record("stop");
        synchronized (this) {
            mediaUrl = null;
            positionMs = 0;
        }
        setPlayState(PlayStateStatus.Idle);
        Util.postSuccess(listener, null);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        record("rewind");
        // Steps back 10 s, never below 0 (position 4000 gives 0); Connect SDK's Cast service
        // answers rewind as not supported.
        moveTo(Math.max(0, currentPosition() - REWIND_STEP_MS));
        Util.postSuccess(listener, null);
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        record("seek " + position);
        moveTo(Math.max(0, Math.min(position, MEDIA_DURATION_MS)));
        Util.postSuccess(listener, null);
    }

    @Override
    public void getDuration(DurationListener listener) {
        record("getDuration");
        // A fixed 600000 ms while media is loaded, 0 otherwise; Connect SDK's reads the stream
        // duration from the receiver.
        Util.postSuccess(listener, mediaUrl != null ? MEDIA_DURATION_MS : 0L);
    }

    @Override
    public void getPosition(PositionListener listener) {
        record("getPosition");
        Util.postSuccess(listener, currentPosition());
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        record("subscribePlayState");
        playStateListeners.add(listener);
        Util.postSuccess(listener, playState);
        return playStateListeners::remove;
    }

    @Override
    public void getVolume(VolumeListener listener) {
        record("getVolume");
        Util.postSuccess(listener, volume);
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        record("setVolume " + volume);
        this.volume = volume;
        Util.postSuccess(listener, null);
    }

    // The position runs on with the clock while playing; reaching the end finishes the media.
    private long currentPosition() {
        long position;
        synchronized (this) {
            position = positionMs;
            if (playState == PlayStateStatus.Playing) {
                // Clock-based: playing from 0 for 90 s gives 90000; Connect SDK's asks the
                // receiver for an approximate stream position.
                position += SystemClock.elapsedRealtime() - playingSince;
            }
        }
        if (position >= MEDIA_DURATION_MS) {
            setPlayState(PlayStateStatus.Finished);
            return MEDIA_DURATION_MS;
        }
        return position;
    }

    private synchronized void moveTo(long position) {
        positionMs = position;
        playingSince = SystemClock.elapsedRealtime();
    }

    private void setPlayState(PlayStateStatus state) {
        synchronized (this) {
            if (playState == state) {
                return;
            }
            if (playState == PlayStateStatus.Playing) {
                positionMs = Math.min(MEDIA_DURATION_MS, positionMs + SystemClock.elapsedRealtime() - playingSince);
            }
            playingSince = SystemClock.elapsedRealtime();
            playState = state;
        }
        for (PlayStateListener listener : playStateListeners) {
            Util.postSuccess(listener, state);
        }
    }
}
