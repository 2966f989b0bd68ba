package com.prinorix.video;

import android.os.SystemClock;

import com.prinorix.app.App;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.Locale;

import timber.log.Timber;

/**
 * Logs the player's events through Timber. A player error is also kept on App with the session
 * time it happened at, so the playback helper can report it when it gives up on the video.
 */
public class EventLogger extends com.google.android.exoplayer2.util.EventLogger {

    private final long startTimeMs;

    public EventLogger(MappingTrackSelector trackSelector) {
        super(trackSelector);
        startTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPlayerError(AnalyticsListener.EventTime eventTime, ExoPlaybackException error) {
        super.onPlayerError(eventTime, error);
        App.getInstance().setPlayerErrorPlaybackException(error);
        App.getInstance().setPlayerErrorTimingString(
                String.format(Locale.US, "%.2f", (eventTime.realtimeMs - startTimeMs) / 1000f));
    }

    @Override
    protected void logd(String msg) {
        Timber.d(msg);
    }

    @Override
    protected void loge(String msg) {
        Timber.e(msg);
    }
}
