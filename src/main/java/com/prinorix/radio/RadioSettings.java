package com.prinorix.radio;

/**
 * Class to handle all RADIO settings and constants
 */
public class RadioSettings {

    /**
     * ACTION_RADIO_TOGGLE - pause and resume radio
     */
    public static final String ACTION_RADIO_TOGGLE = "com.prinorix.radio.action_radio_toggle";

    /**
     * ACTION_RADIO_START - play radio streams
     */
    public static final String ACTION_RADIO_START = "com.prinorix.radio.action_radio_start";

    /**
     * ACTION_RADIO_STOP - stop radio
     */
    public static final String ACTION_RADIO_STOP = "com.prinorix.radio.action_radio_stop";

    /**
     * Action for rating the current radio item.
     */
    public static final String ACTION_RADIO_RATE = "com.prinorix.radio.action_radio_rate";

    /**
     * ACTION_RADIO_STATE_CHANGED - broadcast action sent when the radio state changes
     */
    public static final String ACTION_RADIO_STATE_CHANGED = "com.prinorix.radio.action_radio_state_changed";

    /**
     * RADIO_STATE - extra key holding the new state of a player
     */
    public static final String RADIO_STATE = "radio_state";

    /**
     * STATE_END - ending state of a player
     */
    public static final int STATE_END = 100;

    /**
     * STATE_START - starting state of a player
     */
    public static final int STATE_START = 101;

    /**
     * STATE_STOP - stopping state of a player
     */
    public static final int STATE_STOP = 102;

    /**
     * STATE_ERROR - error state of a player
     */
    public static final int STATE_ERROR = 104;

    /**
     * STATE_PAUSED - pause state of a player
     */
    public static final int STATE_PAUSED = 105;

    /**
     * STATE_RESUMED - resume state of a player
     */
    public static final int STATE_RESUMED = 106;

    /**
     * RADIO_DATA_SOURCE, RADIO_TITLE, RADIO_ARTIST and RADIO_THUMBNAIL_URL - intent extra keys of the stream to play
     */
    public static final String RADIO_DATA_SOURCE = "radio_data_source";

    /**
     * Key for the title extra; its string value is "radio_album".
     */
    public static final String RADIO_TITLE = "radio_album";

    public static final String RADIO_ARTIST = "radio_artist";

    public static final String RADIO_THUMBNAIL_URL = "radio_thumb";

    /**
     * Broadcast actions for logout, denied permission and interrupted playback.
     */
    public static final String ACTION_RADIO_LOGOUT = "com.prinorix.radio.RadioSettings.LOGOUT";

    public static final String ACTION_RADIO_PERMISSION_DENIED = "com.prinorix.radio.RadioSettings.PERMISSION_DENIED";

    public static final String ACTION_RADIO_INTERRUPTED = "com.prinorix.radio.RadioSettings.INTERRUPTED";
}
