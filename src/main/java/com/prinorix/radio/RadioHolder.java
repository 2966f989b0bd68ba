/*
 * Holds process-wide radio state in one lazily created instance: the current track, the current
 * episode and the active StreamManager. All access goes through static methods, and each getter
 * returns null until its setter has run. RadioManager and the notification receiver look up the
 * stream manager here, so whichever manager was set last receives their stop, toggle and dispose
 * calls.
 */
package com.prinorix.radio;

import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Video;

import timber.log.Timber;

public class RadioHolder {
    private RadioTrack currentTrack;
    private Video currentEpisode;
    private StreamManager currentStreamManager;
    private static RadioHolder instance;


    /**
     * Creates the instance on first use; the private constructor leaves this as the only way to
     * get one.
     */
    public static RadioHolder instance() {
        if (instance == null) {
            instance = new RadioHolder();
        }
        return instance;
    }

    /**
     * Replacing the manager redirects later notification actions to it; null turns those actions
     * into no-ops.
     */
    public static void setStreamManager(StreamManager currentStream) {
        Timber.d("setStreamManager: " + currentStream);
        instance().currentStreamManager = currentStream;
    }
    public static StreamManager getStreamManager() {
        return instance().currentStreamManager;
    }


    public static RadioTrack getCurrentTrack() {
        // Logs on every read, so frequent callers produce a log line each time.
        Timber.d("getCurrentTrack: " + instance().currentTrack);
        return instance().currentTrack;
    }

    public static void setCurrentTrack(RadioTrack currentTrack) {
        Timber.d("setCurrentTrack: " + currentTrack);
        instance().currentTrack = currentTrack;
    }

    private RadioHolder() {
    }

    public static Video getCurrentEpisode() {
        return instance().currentEpisode;
    }

    public static void setCurrentEpisode(Video currentEpisode) {
        instance().currentEpisode = currentEpisode;
    }
}
