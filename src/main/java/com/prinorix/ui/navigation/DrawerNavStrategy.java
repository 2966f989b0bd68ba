/*
 * Builds a drawer menu that adds configured sections as rows to the login, downloads, static
 * items, logout and version rows inherited from SingleNavStrategy. It remembers which section was
 * chosen last, draws an indicator on that row, and rebuilds the whole menu after each choice so
 * the marker moves. Row clicks and programmatic goToSection/goToGroup calls share one path,
 * onClickSection. That path reports a selection or reselection to the listener stored by setUpUI
 * and closes the drawer. Unlike the parent's refreshMenu, this one adds no title row and always
 * adds the login row.
 */
package com.prinorix.ui.navigation;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Section;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class DrawerNavStrategy extends SingleNavStrategy implements INavigationStrategy {

    /**
     * Section id of the last choice; null until the first one, so at first no row shows the
     * indicator.
     */
    private String currentSection = null;

    @Override
    public void refreshMenu() {
        // Every call rebuilds from scratch; without clearing, each click would append a second
        // copy of all rows.
        rootLinearLayout.removeAllViews();
        initLoginView();
        initDownloadsView();
        // Layout-only sections get no row; every other section is placed after the downloads row
        // and before the static menu items.
        StreamSupport.stream(ConfigurationManager.getSections())
                .filter(section -> !section.isLayoutOnly())
                .forEach(section -> addSectionsItem(section));
        initListItems();
        initLogoutView();
        initVersionView();
    }

    /**
     * A section with a null or empty child list becomes one clickable row; one with children
     * becomes a titled group. A divider follows either way.
     */
    private void addSectionsItem(Section section) {
        if (section.getChildren() == null || section.getChildren().size() == 0) {
            String title = section.getTitle();
            String icon = section.getIcon();
            View menuItem = createSectionMenuItem(title, icon, null,
                    currentSection != null && currentSection.equals(section.getSection()));
            // Clicking a row always selects group 0.
            menuItem.setOnClickListener(v -> onClickSection(section, 0));
            rootLinearLayout.addView(menuItem);
        } else {
            rootLinearLayout.addView(createSectionListView(section));
        }
        rootLinearLayout.addView(createDivider());
    }

    private View createSectionListView(Section section) {
        // The header row comes first, then one row per direct child; children of children get no
        // rows.
        LinearLayout level1_container = new LinearLayout(activity);
        level1_container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        level1_container.setOrientation(LinearLayout.VERTICAL);
        level1_container.addView(createTitleMenuItem(section.getTitle(), section.getIcon()));
        if (section.getChildren() != null) {
            for (Section itemChild : section.getChildren()) {
                String title = itemChild.getTitle();
                String icon = itemChild.getIcon();
                View subMenuItem = createSectionMenuItem(title, icon, null,
                        currentSection != null && currentSection.equals(itemChild.getSection()));
                subMenuItem.setOnClickListener(v -> onClickSection(itemChild, 0));
                level1_container.addView(subMenuItem);
            }
        }
        return level1_container;
    }

    private View createTitleMenuItem(String title, String icon) {
        Timber.d("createTitleMenuItem: title %s, icon %s", title, icon);
        View view = activity.getLayoutInflater().inflate(R.layout.item_drawer, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The icon shows only when the theme enables section icons; the null check guards unboxing
        // the Boolean field.
        fillMenuItem(view, new MenuItem(sectionIconsEnabled != null && sectionIconsEnabled ? icon : null, title, null, null));
        // fillMenuItem installed a click listener; clearing it keeps the group header from
        // reacting to taps.
        view.setOnClickListener(null);
        TextView textView = view.findViewById(R.id.tvTitle);
        // Secondary font and the section title color set headers apart from the clickable rows.
        textView.setTypeface(App.graph().fontManager().getSecondaryFont().getTypeFace());
        textView.setTextSize(App.graph().fontManager().getSecondaryFont().getSize());
        textView.setTextColor(menuSectionTitleColor);
        return view;
    }

    /**
     * Each call here passes link as null, and callers replace the click listener that fillMenuItem
     * sets.
     */
    private View createSectionMenuItem(String title, String icon, String link, boolean addIndicator) {
        Timber.d("createSectionMenuItem: title %s, icon %s, link %s", title, icon, link);
        View view = activity.getLayoutInflater().inflate(R.layout.item_section_drawer, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultMenuRowHeight));
        fillMenuItem(view, new MenuItem(icon, title, link, null));
        View indicator = view.findViewById(R.id.indicator);
        if (addIndicator) {
            // The indicator color changes only when the theme gives a nonzero color. Its width is
            // then twice the divider height: a 2 px divider gives a 4 px strip as tall as the row.
            theme.ifPresent(theme -> {
                if (theme.getMenuIndicatorColor() != 0) {
                    indicator.setBackgroundColor(theme.getMenuIndicatorColor());
                    if (theme.getDividerHeightPx() != 0) {
                        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(theme.getDividerHeightPx() << 1, defaultMenuRowHeight);
                        indicator.setLayoutParams(layoutParams);
                    }
                }
            });
            // Shown even with no theme, in the layout's default look.
            indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so marked and unmarked rows
            // line up.
            indicator.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void goToSection(Section section) {
        // Routes through onClickSection so programmatic navigation also updates the marker,
        // reselection detection and the drawer.
        onClickSection(section, 0);
    }

    @Override
    public void goToGroup(Section section, int groupNo) {
        onClickSection(section, groupNo);
    }

    /**
     * With no listener nothing happens, not even an update of currentSection or the menu.
     */
    private void onClickSection(Section section, int groupNo) {
        Timber.d("onClick section: %s", section);
        if (mChangedSectionListener != null) {
            // The same id as the current section counts as a reselection; this class never calls
            // onSectionUnSelected.
            if (currentSection != null && currentSection.equals(section.getSection())) {
                mChangedSectionListener.onSectionReSelected(section, groupNo);
            } else {
                mChangedSectionListener.onSectionSelected(section, groupNo);
            }
            // Stored before the rebuild so refreshMenu marks the newly chosen row.
            currentSection = section.getSection();
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
            refreshMenu();
        }
    }

    @Override
    public int getMainLayoutResId() {
        return R.layout.codes_main_drawer_activity;
    }
}
