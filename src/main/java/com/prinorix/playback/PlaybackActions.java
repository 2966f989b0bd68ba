/*
 * Defines intent action strings for play, pause, stop, fast forward and fast backward, each
 * prefixed with the playback package name.
 */
package com.prinorix.playback;

public final class PlaybackActions {
    public static final String ACTION_PLAYBACK_PLAY = "com.prinorix.playback.play";
    public static final String ACTION_PLAYBACK_PAUSE = "com.prinorix.playback.pause";
    public static final String ACTION_PLAYBACK_STOP = "com.prinorix.playback.stop";
    public static final String ACTION_PLAYBACK_FAST_FORWARD = "com.prinorix.playback.fast_forward";
    public static final String ACTION_PLAYBACK_FAST_BACKWARD = "com.prinorix.playback.fast_backward";

    PlaybackActions() {
    }
}
