/*
 * Turns raw key events from any view it is attached to into calls on a KeyNavigationCallback, and
 * returns the callback's result as the listener's consumed flag. Center and Enter are handled on
 * both press and release so a tap can be told apart from a long press, with isLongDpadPressed
 * carried across events. Every other mapped key fires once per ACTION_DOWN, including auto-repeats
 * while the key is held. Unmapped keys return false.
 */
package com.prinorix.tv.util;

import android.view.KeyEvent;
import android.view.View;

import timber.log.Timber;

public class KeyNavigationDispatcher implements View.OnKeyListener {
    /**
     * Set when the current center press became a long press, so its release does not also fire a
     * plain action; cleared on the next fresh press.
     */
    private boolean isLongDpadPressed = false;
    private KeyNavigationCallback callback;

    public KeyNavigationDispatcher(KeyNavigationCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Checked before the action filter because the center key needs ACTION_UP as well as
        // ACTION_DOWN.
        if (isDpadCenterPressed(keyCode)) {
            return pressedCenter(v, event);
        }

        // Drops ACTION_UP and ACTION_MULTIPLE for all other keys, so a held arrow key moves once
        // per repeated down event.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
            case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP: {
                Timber.d("Key Up");
                return callback.onNavigationUp(v);
            }

            case KeyEvent.KEYCODE_DPAD_DOWN:
            // Tab is treated as moving down, that is, forward through the focus order.
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_NAVIGATE_NEXT:
            case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN: {
                Timber.d("Key Down");
                return callback.onNavigationDown(v);
            }

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                Timber.d("Key Left");
                return callback.onNavigationLeft(v);
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                Timber.d("Key Right");
                return callback.onNavigationRight(v);
            }

            case KeyEvent.KEYCODE_BACK: {
                Timber.d("Key Back");
                return callback.onNavigationBack(v);
            }

            case KeyEvent.KEYCODE_MENU: {
                Timber.d("Key Menu");
                return callback.onActionMenu(v);
            }

            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK: {
                Timber.d("Key Audio Track");
                return callback.onAudioTrackPressed(v);
            }
            case KeyEvent.KEYCODE_CAPTIONS: {
                Timber.d("Key Captions");
                return callback.onCaptionsPressed(v);
            }

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                Timber.d("Key Play Pause");
                return callback.onActionPlayPause(v);
            }
        }

        return false;
    }

    private boolean pressedCenter(View v, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A held key yields a down event flagged as a long press only because the first press
            // called startTracking; the release that follows is then ignored.
            if (event.isLongPress()) {
                isLongDpadPressed = true;
                Timber.d("Key Center Long Press");
                return callback.onElementActionLongPress(v);
            } else if(event.getRepeatCount() == 0 && !event.isTracking()) {
                // Track the press so that a following long press can be detected.
                isLongDpadPressed = false;
                event.startTracking();
                return false;
            }

            return false;
        }

        // Short tap: the down event started tracking and no long press happened, so the action
        // fires on release.
        if (event.getAction() == KeyEvent.ACTION_UP && !isLongDpadPressed) {
            Timber.d("Key Center");
            return callback.onElementAction(v);
        }

        return false;
    }

    public void setCallback(KeyNavigationCallback callback) {
        this.callback = callback;
    }

    private boolean isDpadCenterPressed(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }
}
