/*
 * Builds a section screen from a Section passed in the arguments. onCreate reads theme values and
 * the section, derives the title, logo and toolbar sizes, and decides whether the toolbar shows a
 * back button. Once the view exists, onViewCreated and onUpdateToolBar fill the left and right
 * toolbar containers with featured buttons built from the section's Nav items, and each button
 * routes its link through RoutingManager on click. Subclasses call updateRows to add one child row
 * fragment per configured Row into R.id.rows, and clearRows to remove all child fragments. The
 * drawer is locked while a back button or back stack entries exist, and onPause unlocks it.
 */
package com.prinorix.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.configuration.Authenticated;
import com.prinorix.manager.configuration.Nav;
import com.prinorix.manager.configuration.NavItem;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.base.rows.CODESGridRowFragment;
import com.prinorix.ui.base.rows.CODESRowFragment;
import com.prinorix.ui.base.rows.SliderRowFragment;
import com.prinorix.ui.base.rows.SliderRowTabletFragment;
import com.prinorix.ui.view.custom.CodesFeaturedButton;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class CODESBaseSectionFragment extends CODESBaseScreenFragment implements ToolBarListener {

    /**
     * Key for the {@link #section} parameter.
     */
    public static final String PARAM_SECTION = "section";

    /**
     * Theme ratio that scales the toolbar button size; it is 0 when no theme is present, which
     * leaves buttons at WRAP_CONTENT.
     */
    protected float featureButtonRatio;
    /**
     * Theme flag passed to Common.getMaxRows to decide how many rows updateRows builds.
     */
    protected boolean roundCorners;
    /**
     * Set from the arguments in onCreate unless it was already assigned. A null section makes the
     * toolbar and row methods return without doing anything.
     */
    protected Section section = null;

    /** FEATURE BUTTONS (toolbar) */
    private int toolBarButtonSize = FrameLayout.LayoutParams.WRAP_CONTENT;
    /** FEATURE BUTTONS (toolbar) */
    private int toolBarPadding = 0;
    /**
     * Whether this fragment should show the configured section nav buttons or a back button.
     */
    private boolean isShowBackButton = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roundCorners = theme.map(Theme::isRoundCorners).orElse(false);
        featureButtonRatio = theme.map(Theme::getFeatureButtonRatio).orElse(0.0f);

        if (getArguments() != null) {
            // The argument is read only when no section was set beforehand, so a section assigned
            // earlier is kept.
            if (section == null) {
                section = (Section) getArguments().getSerializable(PARAM_SECTION);
            }
           if(section != null){
               // Title and logo are stored in the section as resource names and are resolved
               // against the current context.
               title = Utils.getStringByName(getContext(),section.getTitle());
               logoResId = Utils.getDrawableResId(getContext(),section.getLogo());
           }

        }
        // Depends on featureButtonRatio, which is read above, so it must run after the theme
        // values are loaded.
        initToolbarSizes();
        if (getActivity() instanceof CODESMainActivity) {
            // Only show the back button if the current section has child screens.
            isShowBackButton = ((CODESMainActivity) getActivity()).countChildInCurrentSection() > 0;
        }
    }


    public Section getSection() {
        return section;
    }

    /**
     * Computes the square button side as featureButtonRatio times the nav bar height minus 20dp.
     * For example, a ratio of 0.5, a height of 120px and 20dp equal to 40px give
     * (int)(0.5*80)=40px. If either value is 0, the size stays WRAP_CONTENT. Padding is half the
     * edge margin, so 16px becomes 8px.
     */
    private void initToolbarSizes() {

        if(featureButtonRatio != 0 && navBackgroundHeightPx != 0) {
            toolBarButtonSize = (int) (featureButtonRatio * (navBackgroundHeightPx - Utils.convertDpToPixels(20)));
        }

        toolBarPadding = edgeMarginPx / 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds the toolbar as soon as the view exists; onUpdateToolBar can be called again later
        // to rebuild it.
        onUpdateToolBar();
    }

    @Override
    public void onUpdateToolBar() {
        if (getView() != null && section != null) {
            updateToolBar(getView(), section.getNav());
        }
    }

    /**
     * After the base setup, this shows either the configured left buttons with the back icon
     * hidden, or a visible back icon that calls onBackPressed with the drawer locked. Right
     * buttons are added in both cases, and a null nav leaves only the base setup.
     */
    protected void updateToolBar(View v, Nav nav) {
        updateToolBar(v);
        if (nav != null) {
            View ivTopBack = v.findViewById(R.id.ivLeft);
            if (!isShowBackButton) {
                if (nav.getLeft() != null) {
                    LinearLayout leftToolBarButtons = v.findViewById(R.id.leftToolBarButtons);
                    setUpToolBarButtons(leftToolBarButtons, nav.getLeft());
                }
                if (ivTopBack != null) {
                    ivTopBack.setVisibility(View.GONE);
                }
            } else {
                getRootActivity().ifPresent(CODESIRootActivity::lockDrawer);
                if (ivTopBack != null) {
                    ivTopBack.setVisibility(View.VISIBLE);
                    ivTopBack.setOnClickListener(this::onClickTopBackButton);
                    CODESViewUtils.applyPressedEffect(ivTopBack);
                }
            }
            if (nav.getRight() != null) {
                LinearLayout rightToolBarButtons = v.findViewById(R.id.rightToolBarButtons);
                setUpToolBarButtons(rightToolBarButtons, nav.getRight());
            }
        }
    }

    protected void onClickTopBackButton(View view) {
        if (getActivity() != null) getActivity().onBackPressed();
    }

    /**
     * Existing buttons are cleared first, so each toolbar update replaces the buttons instead of
     * appending to them. Clipping is turned off so child content can draw outside the container
     * bounds. Null nav items are skipped.
     */
    private void setUpToolBarButtons(LinearLayout toolBarButtons,
                                     List<NavItem> buttonNavItems) {
        toolBarButtons.removeAllViews();
        toolBarButtons.setClipChildren(false);
        toolBarButtons.setClipToPadding(false);

        // FrameLayout params are used, so the container is expected to sit in a FrameLayout. It
        // fills the parent height, is centered vertically and has toolBarPadding on both sides.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMarginEnd(toolBarPadding);
        layoutParams.setMarginStart((toolBarPadding));
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        toolBarButtons.setLayoutParams(layoutParams);

        for (NavItem item : buttonNavItems) {
            if (item != null) {
                CodesFeaturedButton btn = initFeaturedButton(item);
                toolBarButtons.addView(btn);
            }
        }
    }

    /**
     * A logged-in user whose item has an authenticated variant gets that variant's styling, icon,
     * avatar, indicator, notification and text. Every other case uses the item's own icon, color
     * filter, indicator, notification, text and progress mask.
     */
    private CodesFeaturedButton initFeaturedButton(NavItem item) {
        CodesFeaturedButton featuredButton = new CodesFeaturedButton(getContext());

        // The button is square, toolBarButtonSize on both axes, and is spaced from its neighbour
        // by toolBarPadding on the start side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(toolBarButtonSize, toolBarButtonSize);
        layoutParams.setMarginStart(toolBarPadding);
        featuredButton.setLayoutParams(layoutParams);

        if (item.getTitle() != null) {
            featuredButton.setTitle(item.getTitle(), App.graph().fontManager().getPrimaryFont());
        }

        final Authenticated authenticated = item.getAuthenticated();
        if (UserInfoLiveData.isLoggedIn() && authenticated != null) {
            featuredButton.setStyling(authenticated.getCornerRadius(), authenticated.getBorderColor(), authenticated.getBorderWidth());
            Context context = getContext();
            featuredButton.setIcon(authenticated.getIcon()); // Default icon if the LiveData's don't set one.
            // The observer is tied to this fragment's view lifecycle, so it is removed when the
            // view is destroyed.
            if (context instanceof LifecycleOwner && authenticated.getIsAvatar() != null) {
                // This is an avatar feature button. Set the user avatar for this feature button.
                UserInfoLiveData.instance().observe(getViewLifecycleOwner(), userInfo -> {
                    if (userInfo != null
                            && !TextUtils.isEmpty(userInfo.getAvatar())) {
                        featuredButton.setIcon(userInfo.getAvatar(),
                                Utils.getDrawableResId(getContext(), authenticated.getIcon()));
                    }
                });
            }
            authenticated.getIndicator().ifPresent(indicator -> featuredButton.setIndicator(indicator, toolBarButtonSize, toolBarPadding));
            authenticated.getNotification().ifPresent(featuredButton::setNotification);
            authenticated.getText().ifPresent(featuredButton::setIconText);
        } else {
            featuredButton.setIcon(item.getIcon());
            featuredButton.setIconColorFilter(item.getColor());
            item.getIndicator().ifPresent(indicator -> featuredButton.setIndicator(indicator, toolBarButtonSize, toolBarPadding));
            item.getNotification().ifPresent(featuredButton::setNotification);
            item.getText().ifPresent(featuredButton::setIconText);
            item.getProgress().ifPresent(featuredButton::setProgressMask);
        }

        // Login state is checked again at click time, so the link chosen follows the current state
        // even if the button was styled before a login or logout.
        featuredButton.setOnClickListener(v -> {
            if (UserInfoLiveData.isLoggedIn() && item.getAuthenticated() != null) {
                RoutingManager.route(item.getAuthenticated().getLink());
            } else {
                RoutingManager.route(item.getLink());
            }
        });

        return featuredButton;
    }

    @Override
    public String toString() {
        // Falls back to ? when no section is set. The hash code tells apart instances that show
        // the same section.
        return (section != null ? section.getTitle() : "?") + " @" + hashCode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lock the navigation drawer while there are entries on the back stack.
        if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getRootActivity().ifPresent(CODESIRootActivity::lockDrawer);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Always unlock the navigation drawer when navigating to a different fragment.
        getRootActivity().ifPresent(CODESIRootActivity::unlockDrawer);
    }

    /**
     * Removes every child fragment, not only row fragments, each in its own commit, and returns
     * early when there is no view or no section items. The list size is read once, and each commit
     * is scheduled rather than run at once, so the list keeps its length during the loop.
     */
    protected void clearRows() {
        Timber.d("clearRows");
        if (getView() == null || section == null || section.getItems() == null) return;
        int totalFragmentsSize = getChildFragmentManager().getFragments().size();
        for (int i = 0; i < totalFragmentsSize; i++) {
            Fragment fragment = getChildFragmentManager().getFragments().get(i);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    protected void updateRows() {
        Timber.d("updateRows");
        if (getView() == null || section == null || section.getItems() == null) return;
        // The number of rows is capped by Common.getMaxRows; for example, 10 items with a cap of 4
        // build only the first 4.
        int visibleRows = Common.getMaxRows(roundCorners, true);
        // build rows

        for(int i = 0; i < visibleRows && i < section.getItems().size(); i++){
            Row row = section.getItems().get(i);
            // Copies the section's identifier onto the row before the row fragment is created from
            // it.
            row.setSection(section.getSection());
            // Tagging by the row parameters makes repeated calls, such as the one in the
            // subclass's onResume, skip rows that are already added.
            if (getChildFragmentManager().findFragmentByTag(row.getParameters().toString()) == null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.rows, initFragmentFor(i, row), row.getParameters().toString())
                        .commit();
            }
        }
    }

    /**
     * Maps a row style to a fragment. An empty style gives a blank Fragment, table gives a list
     * row, grid gives a grid row, and any other style gives a slider, using the tablet slider in
     * landscape. With DEBUG_FEATURED_SLIDER_ROW set, row 0 of a table style fails the table check,
     * falls into grid, fails that check too, and ends at the slider.
     */
    private Fragment initFragmentFor(int rowIndex, Row row) {
        switch (row.getStyle()) {
            case "":
                return new Fragment();

            case "table":
                // The first row is shown as a slider when DEBUG_FEATURED_SLIDER_ROW is set.
                if (rowIndex != 0 || !Common.DEBUG_FEATURED_SLIDER_ROW) {
                    return CODESRowFragment.newInstance(row, section.isEnableTitle(), rowIndex);
                }

                // intentional fall-through

            case "grid":
                if (rowIndex != 0 || !Common.DEBUG_FEATURED_SLIDER_ROW) {
                    return CODESGridRowFragment.newInstance(row, section.isEnableTitle());
                }

                // intentional fall-through

            default:
                return Common.isLandscapeOrientation() ? SliderRowTabletFragment.newInstance(row) : SliderRowFragment.newInstance(row);
        }
    }
}
