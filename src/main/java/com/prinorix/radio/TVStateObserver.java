package com.prinorix.radio;

/**
 * Responsible for handling state changes while using radio on TV device
 */
public interface TVStateObserver extends StateObserver {

    /**
     * TV radio state codes passed to onRadioStateChanged; they overlap numerically with
     * RadioSettings codes but differ in meaning, so the two sets must not be mixed.
     */
    int RADIO_STARTED = 100;
    int RADIO_STOPPED = 101;
    int RADIO_END = 102;
    int RADIO_ERROR = 103;
    int RADIO_PAUSED = 104;
    int RADIO_RESUMED = 105;

    void onVolumeChanged(float volumeLevel);

    void onPositionChanged(long position);

    void onRadioStateChanged(int state);

}
