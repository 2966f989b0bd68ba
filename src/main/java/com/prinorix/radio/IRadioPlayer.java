/*
 * Radio stream player contract: play a stream with track metadata, pause, resume, stop, dispose
 * with a success callback, and report busy state and position.
 */
package com.prinorix.radio;

public interface IRadioPlayer {

    void playStream(String url, String album, String artist, String thumb);

    void pauseStream();

    void resumeStream();

    void stopStream();

    void dispose(OnDisposeSuccessListener onDisposeSuccessListener);

    boolean isBusy();

    interface OnDisposeSuccessListener {
        void onSuccess();
    }

    int getCurrentPosition();
}
