package com.prinorix.radio;

/**
 * Responsible for handling state changes while using radio
 */
public interface RadioStateObserver extends StateObserver {

    /**
     * isPlay tells whether the play button reflects playback.
     */
    void updatePlayBtn(boolean isPlay);

    void updateLikeBtn(boolean enabled);

    void showErrorDialog();

    void parseErrors(String errorMessage);

}
