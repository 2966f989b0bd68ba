/*
 * Routes notification button intents by action. Playback actions are passed unchanged to
 * PlaybackServiceImpl through startService. Radio stop and toggle go to the StreamManager held in
 * RadioHolder, and nothing happens when none is set. Unknown actions are ignored.
 */
package com.prinorix.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinorix.playback.helpers.PlaybackServiceImpl;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are dropped here, which also keeps null out of the string
        // switch, where it would throw a NullPointerException.
        if (action != null) {
            handleAction(context, action);
        }
    }

    private void handleAction(Context context, String action) {

        switch (action) {
            case "com.prinorix.playback.stop":
            case "com.prinorix.playback.pause":
            case "com.prinorix.playback.play":
            case "com.prinorix.playback.fast_forward":
            case "com.prinorix.playback.fast_backward":

                // The action string is copied onto the service intent, so the service receives the
                // same action that the notification sent.
                context.startService(new Intent(context, PlaybackServiceImpl.class).setAction(action));
                break;
            case "com.prinorix.radio.action_radio_stop":
                // Stop disposes the whole radio session through the manager, which also clears the
                // current track.
                if (RadioHolder.getStreamManager() != null)
                    RadioHolder.getStreamManager().dispose(true);
                break;
            case "com.prinorix.radio.action_radio_toggle":
                if (RadioHolder.getStreamManager() != null)
                    RadioHolder.getStreamManager().toggleStream();
                break;
        }
    }
}
