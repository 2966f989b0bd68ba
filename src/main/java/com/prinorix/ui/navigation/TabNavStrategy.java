/*
 * Builds a TabLayout tab bar from the configured sections, with one tab per section that is not
 * layout-only, styles it from the theme, and turns tab events into section selected, unselected
 * and reselected callbacks on the listener. setUpUI must run first: it reads the theme, looks up
 * the views and calls init, which filters the sections, sizes and colors the bar and creates the
 * tabs. sectionsList and the tabs share indexes, so tab position N maps to sectionsList entry N.
 * goToGroup passes a group number to the next selection through the tab's tag, and previousTab
 * keeps the last content tab so it can be reset when another tab is chosen.
 */
package com.prinorix.ui.navigation;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.prinorix.R;
import com.prinorix.event.ClearNotificationsEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

public class TabNavStrategy extends SingleNavStrategy implements
        TabLayout.OnTabSelectedListener {

    /**
     * Views looked up from the activity in setUpUI, where they come from the main layout.
     */
    private TabLayout tabLayout;
    private View tabContainerView;
    private View tabBackgroundView;
    private View tabDivider;

    /**
     * Tab bar height from the theme; 0 keeps the layout's own sizes, because init and addTab skip
     * resizing when it is 0.
     */
    private int tabHeightPx;
    /**
     * Chooses between the overlay style (theme background and an optional stripe divider) and the
     * plain style (solid color with a 1 px divider). It also gates the icon tint and the icon
     * animation.
     */
    private boolean tabUseOverlay;
    private int dividerHeightPx;

    private boolean tabStripeEnabled;
    private String tabBackground;
    private int appColor;

    /**
     * Last tab selected that was not an external link; it is deactivated and unselected when
     * another content tab is picked.
     */
    private TabLayout.Tab previousTab = null;

    private Animation activateAnim;
    private Animation deActivateAnim;

    private OnSectionChangeListener changedSectionListener;
    /**
     * Sections that have tabs, in tab order, so a list index equals a tab position.
     */
    private List<Section> sectionsList = new ArrayList<>();

    @Override
    public void setUpUI(final AppCompatActivity activity, OnSectionChangeListener changedSectionListener) {
        // super must run first because the theme and activity used below are read right after it.
        super.setUpUI(activity, changedSectionListener);
        // A missing theme value falls back to a neutral default: 0 sizes skip resizing, false
        // turns off the overlay and the stripe, and a null background selects the plain defaults
        // in init.
        this.tabHeightPx = theme.map(Theme::getTabHeightPx).orElse(0);
        this.tabUseOverlay = theme.map(Theme::isTabUseOverlay).orElse(false);
        this.tabBackground = theme.map(Theme::getTabBackground).orElse(null);
        this.appColor = theme.map(Theme::getAppColor).orElse(0);
        this.tabStripeEnabled = theme.map(Theme::isTabStripeEnabled).orElse(false);
        this.dividerHeightPx = theme.map(Theme::getDividerHeightPx).orElse(0);

        this.changedSectionListener = changedSectionListener;
        this.tabLayout = activity.findViewById(R.id.tabLayout);
        this.tabContainerView = activity.findViewById(R.id.llTabBarBg);
        this.tabBackgroundView = activity.findViewById(R.id.tabBarBg);
        this.tabDivider = activity.findViewById(R.id.tabBarDivider);

        // Registered before init builds the tabs; addTab adds them unselected, so setup fires no
        // selection.
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setTabRippleColor(null);
        init();
    }

    @Override
    public int getMainLayoutResId() {
        return R.layout.content_tab_fragment;
    }

    private void init() {
        // drop layout-only sections
        updateSections();

        initTabAnimations();

        if (tabContainerView != null && tabHeightPx != 0) {
            tabContainerView.getLayoutParams().height = tabHeightPx;
        }

        if (tabLayout != null && tabHeightPx != 0) {
            // The TabLayout is 10 dp taller than its container. For example, a 150 px height gives
            // the container 150 px and the TabLayout 150 px plus 10 dp in pixels.
            tabLayout.getLayoutParams().height = tabHeightPx + Utils.convertDpToPixels(10);
        }

        if (tabUseOverlay) {
            setUpTabBackground();
            setUpTabDivider();
        } else {
            // Plain-style defaults of a grey divider and a white background. Both are replaced
            // when tabBackground contains a '#' color string, and the divider then takes the same
            // color as the background.
            int colorInt = 0xffaaaaaa;
            String defaultColor = "#ffffff";

            if (tabBackground != null && tabBackground.indexOf("#") > -1) {
                defaultColor = tabBackground;
                colorInt = Utils.parseColor(tabBackground);
            }
            Utils.setBackground(this.activity, tabBackgroundView, defaultColor);
            tabDivider.getLayoutParams().height = 1;
            tabDivider.setBackgroundColor(colorInt);
        }

        initTabs();
    }

    private void updateSections() {
        // Replaces the list rather than appending to it, so a repeat call rebuilds it from the
        // current configuration.
        sectionsList = StreamSupport.stream(ConfigurationManager.getSections())
                .filter(section -> !section.isLayoutOnly())
                .collect(Collectors.toList());
    }

    private void initTabAnimations() {
        // Both animations keep their end state and last 200 ms, which overrides any duration set
        // in the resources.
        activateAnim = AnimationUtils.loadAnimation(activity, R.anim.tab_activate);
        activateAnim.setFillAfter(true);
        activateAnim.setDuration(200);
        deActivateAnim = AnimationUtils.loadAnimation(activity, R.anim.tab_deactivate);
        deActivateAnim.setFillAfter(true);
        deActivateAnim.setDuration(200);
    }

    private void initTabs() {
        // Clears old tabs so the rebuilt tabs stay aligned with sectionsList indexes.
        tabLayout.removeAllTabs();

        for (Section s : sectionsList) {
            // addTab skips the background and the icon when their id is 0.
            int iconId = Utils.getDrawableResId(activity, s.getIcon());
            int iconSelectedId = Utils.getDrawableResId(activity, s.getIconSelected());
            int iconBackId = Utils.getDrawableResId(activity, s.getIconBack());
            int sectionColor = this.appColor;

            // A section's own color replaces the app color for its tab.
            if (!TextUtils.isEmpty(s.getColor()))
                sectionColor = Utils.parseColor(s.getColor());

            String target = ConfigurationManager.getTarget();
            // For the record section on one configured target the color is set to 0, so addTab
            // shows the top color view instead of painting the bottom strip.
            if ("record".equals(s.getSection()) && (target != null && target.equalsIgnoreCase("ToonGoggles"))) {
                sectionColor = 0x00;
            }

            // A non-null link marks the tab as an external link, which setIconTint tints plain
            // black.
            addTab(sectionColor, iconBackId, iconId, iconSelectedId, s.getLink() != null);
        }
    }

    private void setUpTabBackground() {
        if (tabBackgroundView != null && !TextUtils.isEmpty(tabBackground))
            Utils.setBackground(this.activity, tabBackgroundView, tabBackground);
    }

    private void setUpTabDivider() {
        if (tabDivider != null) {
            // With the stripe off the divider is removed from the layout; with it on it takes the
            // theme's divider height.
            if (!tabStripeEnabled) {
                tabDivider.setVisibility(View.GONE);
            } else {
                tabDivider.setVisibility(View.VISIBLE);
                tabDivider.getLayoutParams().height = dividerHeightPx;
            }
        }
    }

    private void addTab(int tabOverlayColor, int tabBackgroundRes, int icon,
                        int iconSelected, boolean onTabExternalLink) {
        // Inflated without a parent because TabLayout hosts it as the tab's custom view.
        View tabIndicatorView = LayoutInflater.from(activity).inflate(R.layout.layout_tab_indicator, null);

        if (tabBackgroundRes != 0) {
            ((ImageView) tabIndicatorView.findViewById(R.id.ui_tab_background)).setImageResource(tabBackgroundRes);
        }

        if (icon != 0) {
            AppCompatImageView ivTabIcon = tabIndicatorView.findViewById(R.id.ui_tab_icon);
            if (this.tabHeightPx != 0) {
                // Icons are 1.3 times the tab height, so a 100 px tab gets 130 px square icons.
                int size = (int) (this.tabHeightPx * 1.3);
                ivTabIcon.getLayoutParams().width = size;
                ivTabIcon.getLayoutParams().height = size;
            }

            ivTabIcon.setImageResource(icon);
            // Only icons without a selected variant in the plain style are tinted and start
            // dimmed. animateTab removes the dim filter on selection when the section animates its
            // icon.
            if (iconSelected == 0 && !tabUseOverlay) {
                setIconTint(onTabExternalLink, ivTabIcon);
                applyColorFilter(ivTabIcon, true);
            }

            CODESViewUtils.applyPressedEffect(ivTabIcon);
        }

        View paintBottom = tabIndicatorView.findViewById(R.id.ui_tab_bottom_color);
        paintBottom.setVisibility(View.VISIBLE);

        // A color of 0 leaves the bottom strip visible but unpainted and shows the top color view
        // instead.
        if (tabOverlayColor != 0x00) {
            paintBottom.setBackgroundColor(tabOverlayColor);
        } else {
            CODESViewUtils.setVisibility(tabIndicatorView.findViewById(R.id.ui_tab_top_color), View.VISIBLE);
        }

        View tabBage = tabIndicatorView.findViewById(R.id.tabBage);
        if (tabBage != null) {
            tabBage.setBackground(DrawableUtils.getOvalDrawable(this.appColor));
        }

        // false adds the tab without selecting it.
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabIndicatorView), false);
    }

    private void updateBage(TabLayout.Tab tab, boolean isSelected) {
        // Tabs without a custom view have no badge to change.
        if (tab == null || tab.getCustomView() == null) return;
        View tabBage = tab.getCustomView().findViewById(R.id.tabBage);
        // The badge shows only when the tab is selected and the stored setting allows badge
        // notifications.
        CODESViewUtils.setVisibility(tabBage, isSelected && SharedPreffUtils.isShowBadgeNotification() ? View.VISIBLE : View.GONE);
    }

    private void setIconTint(boolean onTabExternalLink, AppCompatImageView ivTabIcon) {
        if (!onTabExternalLink) {
            // The activated state takes appColor and any other state takes black; onTabSelected
            // sets activated on the custom view, and its children follow.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_activated},
                            new int[]{-android.R.attr.state_activated},
                    },
                    new int[]{
                            appColor,
                            0xFF000000
                    }

            );
            ImageViewCompat.setImageTintList(ivTabIcon, colorStateList);

        } else {
            // External link tabs stay black whether or not they are activated.
            ColorStateList colorStateList = ColorStateList.valueOf(0xFF000000);
            ImageViewCompat.setImageTintList(ivTabIcon, colorStateList);
        }
    }


    @Override
    public void goToSection(Section sectionObj) {

        String s = sectionObj.getSection();

        if (s != null) {
            // A section that has no tab falls back to the first tab; selecting a tab that is
            // already selected reaches onTabReselected instead.
            if (sectionsList.contains(sectionObj)) {
                int i = sectionsList.indexOf(sectionObj);

                if (i >= 0 && tabLayout != null && tabLayout.getTabCount() > i && tabLayout.getTabAt(i) != null)
                    tabLayout.getTabAt(i).select();
            } else {
                if (tabLayout.getTabAt(0) != null)
                    tabLayout.getTabAt(0).select();
            }
        }
    }

    @Override
    public void goToGroup(Section section, int groupNo) {
        String s = section.getSection();
        if (s != null) {
            if (sectionsList.contains(section)) {
                int i = sectionsList.indexOf(section);
                if (i >= 0 && tabLayout != null) {
                    final TabLayout.Tab tabAt = tabLayout.getTabAt(i);
                    if (tabAt != null) {
                        // The group number is stored on the tab's tag, and the selection callback
                        // reads it and clears it.
                        tabAt.setTag(groupNo);
                        tabAt.select();
                    }
                }
            } else {
                tabLayout.getTabAt(0).select();
            }
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int groupId = 0;
        // Takes a pending group number from goToGroup and clears it, so it applies to this
        // selection only; otherwise the group is 0.
        if (tab.getTag() instanceof Integer) {
            groupId = (Integer) tab.getTag();
            tab.setTag(null);
        }

        // Tabs whose section has a link only report the selection and return before any visual
        // change, so previousTab stays on the last content tab.
        if (sectionsList.size() > tab.getPosition() && !TextUtils.isEmpty(sectionsList.get(tab.getPosition()).getLink())) {
            if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
                changedSectionListener.onSectionSelected(sectionsList.get(tab.getPosition()), groupId);
            }
            return;
        }

        if (tab.getCustomView() != null) {
            tab.getCustomView().setActivated(true);
        }

        if (previousTab != null && previousTab != tab && previousTab.getCustomView() != null) {
            previousTab.getCustomView().setActivated(false);
        }

        if (previousTab != null && previousTab != tab)
            unselectedTab(previousTab, groupId);

        previousTab = tab;

        selectTab(tab, groupId);
    }

    @Override
    public void clearNotificationBadge() {
        // Hides the badge on each tab whose section is named notifications.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if ("notifications".equalsIgnoreCase(sectionsList.get(i).getSection()))
                updateBage(tabLayout.getTabAt(i), false);
        }
    }

    private void selectTab(TabLayout.Tab tab, int groupId) {
        if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
            final Section section = sectionsList.get(tab.getPosition());
            // Animates the icon if the section asks for it, shows the notifications badge, then
            // notifies the listener.
            if (section.isAnimateIcon()) animateTab(tab, true);
            if ("notifications".equalsIgnoreCase(section.getSection()))
                updateBage(tab, true);
            changedSectionListener.onSectionSelected(section, groupId);
        }
    }

    private void unselectedTab(TabLayout.Tab tab, int groupId) {
        if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
            final Section section = sectionsList.get(tab.getPosition());
            if (section.isAnimateIcon()) animateTab(tab, false);
            // The badge is hidden on every unselect. Leaving the notifications tab while badges
            // are on also posts ClearNotificationsEvent on the default EventBus.
            updateBage(tab, false);
            if ("notifications".equalsIgnoreCase(section.getSection()) && SharedPreffUtils.isShowBadgeNotification())
                EventBus.getDefault().post(new ClearNotificationsEvent());
            changedSectionListener.onSectionUnSelected(section, groupId);
        }
    }

    private void animateTab(TabLayout.Tab tab, boolean isActivated) {
        // In the overlay style a content tab plays the activate or deactivate animation on the
        // icon container. Otherwise the icon switches between its normal and selected images when
        // both are named, or loses the dim filter when activated and gets it back when
        // deactivated.
        if (tab.getCustomView() != null && isShowAnimation(tab.getPosition())) {
            View llTabLayout = tab.getCustomView().findViewById(R.id.llTabIcon);
            if (llTabLayout != null)
                llTabLayout.startAnimation(isActivated ? activateAnim : deActivateAnim);
        } else {
            if (!TextUtils.isEmpty(sectionsList.get(tab.getPosition()).getIcon()) && !TextUtils.isEmpty(sectionsList.get(tab.getPosition()).getIconSelected())) {
                applyTabIconState(tab, (ImageView) tab.getCustomView().findViewById(R.id.ui_tab_icon), isActivated);
            } else {
                applyColorFilter((ImageView) tab.getCustomView().findViewById(R.id.ui_tab_icon), !isActivated);

            }
        }
    }

    /**
     * Unselection is handled in onTabSelected through previousTab, so selecting a link tab does
     * not unselect the current content tab.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        int groupId = 0;

        // On a content tab a pending group tag turns the reselect into a full selection with that
        // group, and with no tag a reselect callback is sent. On a link tab the selection is
        // reported again with the tagged group or 0.
        if (TextUtils.isEmpty(sectionsList.get(tab.getPosition()).getLink())) {
            if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
                if (tab.getTag() instanceof Integer)
                    groupId = (Integer) tab.getTag();
                if (tab.getTag() != null) {
                    tab.setTag(null);
                    changedSectionListener.onSectionSelected(sectionsList.get(tab.getPosition()), groupId);
                } else
                    changedSectionListener.onSectionReSelected(sectionsList.get(tab.getPosition()), groupId);
            }
        } else {
            if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
                if (tab.getTag() instanceof Integer)
                    groupId = (Integer) tab.getTag();
                tab.setTag(null);
                changedSectionListener.onSectionSelected(sectionsList.get(tab.getPosition()), groupId);
            }
        }
    }

    private boolean isShowAnimation(int position) {
        // Only tabs in the overlay style whose section has no link use the animations.
        return (tabUseOverlay) && sectionsList.size() > position && sectionsList.get(position).getLink() == null;
    }

    private void applyTabIconState(TabLayout.Tab tab, ImageView icon, boolean tabSelected) {
        // Switches between the section's normal and selected drawables, guarding against positions
        // outside sectionsList.
        if (tab != null && icon != null && sectionsList != null && activity != null && tab.getPosition() < sectionsList.size()) {

            int id = Utils.getDrawableResId(activity, sectionsList.get(tab.getPosition()).getIcon());
            int idSelected = Utils.getDrawableResId(activity, sectionsList.get(tab.getPosition()).getIconSelected());

            if (tabSelected) {
                icon.setImageResource(idSelected);
            } else {
                icon.setImageResource(id);
            }
        }
    }

    private void applyColorFilter(ImageView icon, boolean on) {
        if (icon != null) {
            int ALPHA = 0x33;
            int DARK = 0xFF000000;
            // Keeps black's RGB and sets the alpha to 0x33, giving 0x33000000, a black overlay of
            // about 20 percent.
            int FILTER_COLOR = ALPHA << 24 | (DARK & 0x00FFFFFF);

            if (on)
                icon.setColorFilter(FILTER_COLOR);
            else
                icon.clearColorFilter();
        }
    }
}
