/*
 * Common pause, resume, duration and running-state contract for the ad cue helpers.
 */
package com.prinorix.playback.helpers.cue;

public interface AdsItemHelper{
    void pause();
    void resume();

    int getEventDurationSec();

    boolean isPlaying();
}
