/*
 * Defines the broadcast contract for exchanging video playback state and control commands with a
 * smart-watch extension. It holds action names for state, preparation and each command, and extra
 * keys for a state update. It also builds an IntentFilter covering the incoming actions and
 * declares the callback interface a player implements to react to those commands.
 */
package com.prinorix.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

@SuppressWarnings("WeakerAccess")
public class SmartWatchReceiver extends BroadcastReceiver {

    /**
     * The only action name left out of intentFilter, so that filter never matches it.
     */
    private final static String ACTION_SEND =
            "com.tg.smartextensions.player.toon.googles.video.state";
    private final static String ACTION_STATE =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.state";
    private final static String ACTION_PREPARED =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.prepared";
    private final static String ACTION_PLAY =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.play";
    private final static String ACTION_STOP =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.stop";
    private final static String ACTION_EXIT =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.exit";
    private final static String ACTION_FORWARD =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.forward";
    private final static String ACTION_BACKWARD =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.backward";
    private final static String ACTION_REWIND =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.rewind";
    private final static String ACTION_JUMP =
            "com.tg.smartextensions.player.toon.googles.smart.watch.video.jump";

    /**
     * Extra keys of a state update: enabled and playing flags, title, cover image, position and
     * duration.
     */
    private final static String KEY_VIDEO_IS_ENABLED = "isEnabled";
    private final static String KEY_VIDEO_IS_PLAYING = "isPlaying";
    private final static String KEY_VIDEO_TITLE = "Title";
    private final static String KEY_VIDEO_COVER = "Cover";
    private final static String KEY_VIDEO_POSITION = "Position";
    private final static String KEY_VIDEO_DURATION = "Duration";

    private ActionListener listener;

    public void register(Context context, ActionListener listener) {
    }

    public void unregister(Context context) {
    }

    /**
     * Matches the nine actions other than ACTION_SEND: state, prepared, and the play, stop, exit,
     * forward, backward, rewind and jump commands.
     */
    private IntentFilter intentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STATE);
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_EXIT);
        filter.addAction(ACTION_FORWARD);
        filter.addAction(ACTION_BACKWARD);
        filter.addAction(ACTION_REWIND);
        filter.addAction(ACTION_JUMP);
        filter.addAction(ACTION_PREPARED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void sendUpdateState(Context context, boolean isEnabled, boolean isPlaying, String title, Bitmap cover, long position, long duration) {
    }

    /**
     * Callbacks a player implements, one per watch command plus a request to update the watch's
     * video state.
     */
    public interface ActionListener {
        // Smart Watch
        void onUpdateWatchVideoState();

        void onWatchActionPlay();

        void onWatchActionPause();

        void onWatchActionForward();

        void onWatchActionBackward();

        void onWatchActionJump();

        void onWatchActionRewind();

        void onWatchActionExit();
    }
}
