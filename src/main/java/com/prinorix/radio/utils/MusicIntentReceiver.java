/*
 * Handles two system broadcasts for radio playback. When audio is about to become noisy, it sends
 * an app broadcast with its own action string. For a media button press, it sends a toggle action
 * to RadioService.
 */
package com.prinorix.radio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.prinorix.radio.RadioService;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            ctx.sendBroadcast(new Intent("com.prinorix.radio.RadioSettings.LOGOUT"));
        }
        else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (intent.getExtras() == null) {
                return;
            }
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only key-down events act, so one press gives one toggle instead of a second one on
            // key-up.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // All five keys send the same toggle action, so play, pause and stop behave
                    // alike. The service is started as a foreground service so it can start while
                    // the app is in the background.
                    ContextCompat.startForegroundService(ctx, new Intent(ctx, RadioService.class).setAction("com.prinorix.radio.action_radio_toggle"));
                    break;
            }
        }
    }
}
