/*
 * Forwards every navigation call to one INavigationStrategy given at construction, so callers use
 * a single object whatever drawer strategy is in use. Each forward first checks the strategy for
 * null. Void calls then do nothing and tryCloseDrawer returns false. getMainLayoutResId is the one
 * call that throws instead.
 */
package com.prinorix.ui.navigation;

import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.manager.configuration.Section;

public class CODESAppNavigation {

    private INavigationStrategy strategy;

    /**
     * Outside code can only use the public constructor, but that one still accepts null, which the
     * checks below cover.
     */
    private CODESAppNavigation() {
    }

    public CODESAppNavigation(INavigationStrategy strategy) {
        this.strategy = strategy;
    }

    public int getMainLayoutResId() {
        if (strategy != null) {
            return strategy.getMainLayoutResId();
        }
        // A layout id has no neutral value to return, so a missing strategy fails here instead of
        // being skipped.
        throw new NullPointerException("CODESAppNavigation not inited");
    }

    public void setUpUI(AppCompatActivity activity, INavigationStrategy.OnSectionChangeListener listener){
        if (strategy != null) {
            strategy.setUpUI(activity, listener);
        }
    }

    public void goToSection(Section section){
        if (strategy != null) {
            strategy.goToSection(section);
        }
    }

    public void goToGroup(Section section, int groupNo){
        if (strategy != null) {
            strategy.goToGroup(section, groupNo);
        }
    }

    public void openDrawer(){
        if (strategy != null) {
            strategy.openDrawer();
        }
    }

    public boolean tryCloseDrawer(){
        // True only when a strategy exists and it reports that it closed an open drawer.
        return strategy != null && strategy.closeDrawer();
    }

    public void lockDrawer(){
        if (strategy != null) {
            strategy.lockDrawer();
        }
    }

    public void unLockDrawer(){
        if (strategy != null) {
            strategy.unLockDrawer();
        }
    }

    public void refreshMenu(){
        if (strategy != null) {
            strategy.refreshMenu();
        }
    }
    public void clearNotificationBadge(){
        if (strategy != null) {
            strategy.clearNotificationBadge();
        }
    }
}
