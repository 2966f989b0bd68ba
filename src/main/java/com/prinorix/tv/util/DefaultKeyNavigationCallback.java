/*
 * No-op implementation of KeyNavigationCallback in which every handler returns false, so each key
 * is reported as not consumed and goes on to the view's normal handling. Subclasses override only
 * the keys they need, as KeyNavigator.KeyNavigatorDefaultCallback does for up and down.
 */
package com.prinorix.tv.util;

import android.view.View;

public class DefaultKeyNavigationCallback implements KeyNavigationCallback {

    /**
     * Returning false tells KeyNavigationDispatcher, and through it the View.OnKeyListener
     * contract, that the key was not handled.
     */
    @Override
    public boolean onNavigationLeft(View view) {
        return false;
    }

    @Override
    public boolean onNavigationUp(View view) {
        return false;
    }

    @Override
    public boolean onNavigationRight(View view) {
        return false;
    }

    @Override
    public boolean onNavigationDown(View view) {
        return false;
    }

    @Override
    public boolean onElementAction(View view) {
        return false;
    }

    @Override
    public boolean onElementActionLongPress(View view) {
        return false;
    }

    @Override
    public boolean onAudioTrackPressed(View view) {
        return false;
    }

    @Override
    public boolean onCaptionsPressed(View view) {
        return false;
    }

    @Override
    public boolean onActionPlayPause(View view) {
        return false;
    }

    @Override
    public boolean onNavigationBack(View view) {
        return false;
    }

    @Override
    public boolean onActionMenu(View view) {
        return false;
    }
}
