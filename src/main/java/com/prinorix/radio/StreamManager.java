package com.prinorix.radio;

import org.json.JSONObject;

/**
 * Interface to manage streams actions
 */
public interface StreamManager {
    /**
     * Method to close current session
     */
    boolean closeSession(Runnable callback);

    /**
     * Check the session to understand if it is open
     */
    boolean isSessionLaunched();

    /**
     * Method to start streams
     * @param url Text URL reference to the location of a stream
     * @param item item of the stream
     */
    void startStream(String url, Object item);

    /**
     * Method to pause and resume streams
     */
    void toggleStream();

    /**
     * Method to stop streams
     */
    void stopStream();

    /**
     * Method to check is play or not
     */
    boolean isPlaying();

    /**
     * Method to clear a playing object
     */
    void clearAutoPlay();

    /**
     * Method to set remote content
     * @param radioJsonObject content of the radio
     */
    void setRemoteContent(JSONObject radioJsonObject);

    /**
     * Method to dispose current stream
     */
    void dispose(boolean hard);

    /**
     * Method to get an image represents a global radio icon
     */
    int getGlobalRadioIconImage();

    /**
     * Method to get duration of the stream
     */
    long getTotalDuration();

    /**
     * Method to set duration to current stream
     */
    void setTotalDuration(long duration);
}
