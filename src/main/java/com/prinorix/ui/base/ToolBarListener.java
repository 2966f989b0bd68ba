/*
 * Single callback that lets a host ask a fragment to rebuild its toolbar.
 */
package com.prinorix.ui.base;

public interface ToolBarListener {
    void onUpdateToolBar();
}
