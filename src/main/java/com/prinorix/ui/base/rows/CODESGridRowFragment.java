/*
 * Shows one configured row as a grid, or as a vertical list, inside a RecyclerView that has nested
 * scrolling turned off. When gamification is enabled, the title can also show a level badge. The
 * load-more signal goes one of two ways. With a title, it shows or hides the details icon and sets
 * the flag that lets openChild push a section pager. Without a title, it goes to the adapter's own
 * load-more handling.
 */
package com.prinorix.ui.base.rows;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.entity.row.Level;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.ui.base.single.SectionPagerFragment;
import com.prinorix.ui.view.custom.LevelBadge;
import com.prinorix.utils.CODESViewUtils;

import java.util.ArrayList;

public class CODESGridRowFragment extends BaseRowFragment {

    private boolean gamificationEnabled;
    /**
     * Only handleMoreLoading sets this, and only in the titled case. While it is false, openChild
     * returns without doing anything.
     */
    private boolean enableMoreButton = false;

    /**
     * The row and title flag go into the argument bundle under the same keys the other row
     * factories use, so they survive fragment recreation.
     */
    public static CODESGridRowFragment newInstance(Row row, boolean isEnableTitle) {
        CODESGridRowFragment fragment = new CODESGridRowFragment();
        Bundle args = new Bundle();
        args.putSerializable("param_row", row);
        args.putBoolean("param_isEnableTitle", isEnableTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // constants is optional. If it is absent, gamification counts as off, and setUpTitle never
        // touches the badge.
        gamificationEnabled = constants.map(Constants::isGamificationEnabled).orElse(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setNestedScrollingEnabled(false);
        CODESViewUtils.setMargins(recyclerView, edgeMarginPx);
    }

    @Override
    protected void setUpTitle(View parent) {
        super.setUpTitle(parent);
        // All three checks are needed. A row with no gamification data, or with no level, leaves
        // the badge view exactly as the layout inflated it.
        if (gamificationEnabled && row.getGamification() != null && row.getGamification().getLevel() != null) {
            Level previewLevel = row.getGamification().getLevel();
            LevelBadge levelBadge = parent.findViewById(R.id.levelBadge);
            levelBadge.setLevel(previewLevel);

            // Uses the full edge margin and half of it. For example, a 16px margin gives 16, 8, 0,
            // 8, in the argument order setMargins takes.
            CODESViewUtils.setMargins(levelBadge, edgeMarginPx, edgeMarginPx / 2, 0, edgeMarginPx / 2);
        }
    }

    @Override
    protected RecyclerView.LayoutManager initLayoutManager() {
        if (row.isStyleGrid()) {
            // The column count comes from the row format. For example, an items-per-row value of 3
            // gives a three-column grid.
            return new GridLayoutManager(getContext(), row.getFormat().getItemsPerRowCount());
        } else {
            // The third argument is reverseLayout. Rows that contain comments are therefore laid
            // out from the bottom up.
            return new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, row.containsComments());
        }
    }

    @Override
    protected void handleMoreLoading(boolean isCanLoadMore) {
        if(isEnableTitle) {
            CODESViewUtils.setVisibility(getView(), R.id.detailsIconView, isCanLoadMore ? View.VISIBLE : View.GONE);
            enableMoreButton = isCanLoadMore;
        } else {
            // With no title there is no icon to show, so the adapter decides how to offer more
            // items.
            adapter.setLoadMoreNeeded(isCanLoadMore, this);
        }
    }

    @Override
    protected void openChild() {
        if(!enableMoreButton) return;
        ArrayList<Section> sections = new ArrayList<>();
        sections.add(Section.fromRow(row));
        if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_layout, SectionPagerFragment.newInstance(sections))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    protected void checkEmptyResult(boolean isEmpty) {
        super.checkEmptyResult(isEmpty);
        if(emptyControllersHeaderEnabled) {
            // Dropping the margin when the result is empty keeps an empty row from leaving a blank
            // strip. This only applies when the empty-controllers header is enabled.
            CODESViewUtils.setMargins(recyclerView, isEmpty ? 0 : edgeMarginPx);
        }
    }

    @Override
    protected boolean isGridMode() {
        // Reports grid mode even when initLayoutManager picked a linear list.
        return true;
    }


}
