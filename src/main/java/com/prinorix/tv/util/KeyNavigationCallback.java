package com.prinorix.tv.util;

import android.view.View;

/**
 * Receives key events translated by KeyNavigationDispatcher. Each method returns true to consume
 * the event, or false to let the view hierarchy handle it.
 */
public interface KeyNavigationCallback {
    boolean onNavigationLeft(View focusedView);
    boolean onNavigationUp(View focusedView);
    boolean onNavigationRight(View focusedView);
    boolean onNavigationDown(View focusedView);

    /**
     * Fired on release of DPAD_CENTER or ENTER, unless that press already produced a long press.
     */
    boolean onElementAction(View focusedView);
    /**
     * Fired once the center or enter key is held long enough for the framework to report a long
     * press.
     */
    boolean onElementActionLongPress(View focusedView);

    /**
     * @param focusedView view that had focus at the moment keyboard shortcut was pressed.
     * @return true if the event was consumed and handled, false otherwise
     */
    boolean onAudioTrackPressed(View focusedView);
    boolean onCaptionsPressed(View focusedView);

    /**
     * May be any action, works as an alias to play/pause button on whatever 'play' zone is focused
     * @param focusedView view that had focus at the moment keyboard shortcut was pressed.
     * @return true if the event was consumed and handled, false otherwise
     */
    boolean onActionPlayPause(View focusedView);

    /**
     * @param focusedView view that had focus at the moment keyboard shortcut was pressed.
     * @return true if the event was consumed and handled, false otherwise
     */
    boolean onNavigationBack(View focusedView);

    /**
     * Fired for KEYCODE_MENU key-down events.
     */
    boolean onActionMenu(View focusedView);
}
