/*
 * Navigation for the TV layout, with no tabs or drawer: setUpUI only stores the activity and the
 * listener, the drawer, menu and badge methods do nothing, and section or group navigation goes
 * straight to the listener's onSectionSelected, with group 0 for goToSection.
 */
package com.prinorix.ui.navigation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.prinorix.R;
import com.prinorix.manager.configuration.Section;

public class TvNavStrategy implements INavigationStrategy {

    protected FragmentActivity activity;

    OnSectionChangeListener changedSectionListener;

    public TvNavStrategy() {
    }

    @Override
    public int getMainLayoutResId() {
        return R.layout.codes_main_tv_activity;
    }

    @Override
    public void setUpUI(AppCompatActivity activity, OnSectionChangeListener changedSectionListener) {
        this.activity = activity;
        this.changedSectionListener = changedSectionListener;
    }

    @Override
    public void openDrawer() {
    }

    @Override
    public void lockDrawer() {
    }

    @Override
    public void unLockDrawer() {
    }

    @Override
    public boolean closeDrawer() {
        // Reports that no drawer was closed.
        return false;
    }

    @Override
    public void goToGroup(Section section, int groupNo) {
        // Navigation is skipped when setUpUI has not supplied a listener.
        if (changedSectionListener != null) {
            changedSectionListener.onSectionSelected(section, groupNo);
        }
    }

    @Override
    public void refreshMenu() {
    }

    @Override
    public void clearNotificationBadge() {
    }

    @Override
    public void goToSection(Section sectionObj) {
        if (changedSectionListener != null) {
            changedSectionListener.onSectionSelected(sectionObj, 0);
        }
    }
}
