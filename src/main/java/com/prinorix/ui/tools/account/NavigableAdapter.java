package com.prinorix.ui.tools.account;

/**
 * Selection model shared by the adapters that are moved through with left and right keys.
 */
public interface NavigableAdapter {
    /**
     * @return true if first selected item has changed, false otherwise
     */
    boolean setFirstSelectedItemIfNecessary();

    boolean moveRight();

    boolean moveLeft();

    void onFocusChanged(boolean hasFocus);

    int getCurrentPosition();
}
