/*
 * Contract for a navigation UI. It names the activity layout to inflate and builds itself into
 * that activity in setUpUI. It reports drawer and section events back through
 * OnSectionChangeListener.
 */
package com.prinorix.ui.navigation;

import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.manager.configuration.Section;

public interface INavigationStrategy {

    interface OnSectionChangeListener {
        void onDrawerOpened();

        void onDrawerClosed();

        void onSectionUnSelected(Section section, int groupNo);

        void onSectionSelected(Section section, int groupNo);

        void onSectionReSelected(Section section, int groupNo);
    }

    int getMainLayoutResId();

    void setUpUI(AppCompatActivity activity, OnSectionChangeListener listener);

    void refreshMenu();

    void goToSection(Section section);

    void goToGroup(Section section, int groupNo);

    void openDrawer();

    /**
     * Returns whether an open drawer was actually closed.
     */
    boolean closeDrawer();

    void lockDrawer();

    void unLockDrawer();

    void clearNotificationBadge();
}
