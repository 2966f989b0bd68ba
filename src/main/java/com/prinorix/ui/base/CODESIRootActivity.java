/*
 * Callbacks a host activity offers fragments: drawer locking, adding or replacing fragments with
 * back stack tags, and refreshing the menu and section toolbar.
 */
package com.prinorix.ui.base;

import androidx.fragment.app.Fragment;

public interface CODESIRootActivity {
    void lockDrawer();

    void unlockDrawer();

    void replaceFragment(Fragment f, boolean addToBackStack, String backStackTag);

    void addFragment(Fragment f, boolean addToBackStack, String backStackTag);

    void refreshMenu();
    void updateSectionToolbar();

}
