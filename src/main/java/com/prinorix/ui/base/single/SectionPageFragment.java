/*
 * Shows the rows of one Section, read back from the arguments bundle, by adding a child fragment
 * per row into the rows container each time the fragment resumes. It also drives an empty-state
 * layout. updateRows resets the report counters through resetChecks and then adds any row fragment
 * not yet present, looked up by tag. Callers report each row through checkIfNotEmpty. Once the
 * number of reports equals the expected count, the no-content layout is shown only if no report
 * said the row had content. initFragmentFor picks the row fragment type from the row's style.
 */
package com.prinorix.ui.base.single;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.base.rows.CODESGridRowFragment;
import com.prinorix.ui.base.rows.CODESRowFragment;
import com.prinorix.ui.base.rows.SliderRowFragment;
import com.prinorix.ui.base.rows.SliderRowTabletFragment;
import com.prinorix.utils.FontManager;

import timber.log.Timber;

/**
 * Fragment that shows the rows of a single section.
 */
public class SectionPageFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the Section and onCreate reads it back.
     */
    private static final String KEY_SECTION = "section";

    private Section section;
    // rounded corners setting taken from the theme
    protected boolean roundCorners;
    private View noContentLayout;

    /**
     * Counters for the empty check: childCount is the number of reports expected,
     * checkedChildCount the reports received so far, and visibleChildCount those that had content.
     */
    private int visibleChildCount = 0;
    private int checkedChildCount = 0;
    private int childCount = 0;

    /**
     * Method used to create a new instance of the fragment
     *
     * @param section Section to show
     * @return SectionPageFragment instance
     */
    public static SectionPageFragment newInstance(Section section) {
        SectionPageFragment fragment = new SectionPageFragment();
        Bundle args = new Bundle();
        // The Section travels as a Serializable argument, so the framework restores it with the
        // arguments when it recreates the fragment.
        args.putSerializable(KEY_SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a theme the corner flag is false, and it also feeds the row limit used in
        // updateRows.
        roundCorners = theme.map(Theme::isRoundCorners).orElse(false);

        Bundle args = getArguments();
        // Missing arguments leave section null, and updateRows then adds no rows.
        if (args != null) {
            this.section = (Section) args.getSerializable(KEY_SECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_page_section, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get no content layout
        noContentLayout = view.findViewById(R.id.no_content_layout);
        TextView noContentText = view.findViewById(R.id.no_content_text);

        FontManager fontManager = App.graph().fontManager();
        noContentText.setTypeface(fontManager.getSecondaryFont().getTypeFace());
        // The message uses 80% of the secondary font size, so a size of 20 becomes 16.
        noContentText.setTextSize(fontManager.getSecondaryFont().getSize() * 0.8f);
        noContentText.setTextColor(fontManager.getPrimaryFont().getColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are re-checked on every resume; the tag lookup in updateRows keeps fragments that
        // already exist from being added again.
        updateRows();
    }

    /**
     * Method used to add a row fragment for every row of the section,
     * up to the maximum number of rows
     */
    private void updateRows() {
        Timber.d("updateRows");
        // Without a view there is no rows container to add fragments to, so nothing is done.
        if (getView() != null) {
            if (section != null && section.getItems() != null) {

                // The expected report count is the full number of items in the section, and the
                // empty view starts hidden.
                resetChecks(section.getItems().size());

                // Only the first maxRows items get fragments; with maxRows 3 and 5 items, rows 0
                // to 2 are added.
                final int maxRows = Common.getMaxRows(roundCorners, true);

                for (int i = 0; i < maxRows && i < section.getItems().size(); i++) {
                    Row row = section.getItems().get(i);
                    // Each row is given the section's title before its fragment is built.
                    row.setSection(section.getSection());

                    // The string form of the row parameters is the fragment tag, so a fragment
                    // already added under the same string is kept instead of duplicated.
                    Fragment existingFragment = getChildFragmentManager().findFragmentByTag(row.getParameters().toString());
                    if (existingFragment == null) {
                        getChildFragmentManager()
                                .beginTransaction()
                                .add(R.id.rows, initFragmentFor(i, row), row.getParameters().toString())
                                .commit();
                    }
                }
            }
        }
    }

    /**
     * A table or grid style maps to its row fragment, an empty style maps to a blank Fragment, and
     * "slider" or any unknown style falls through to the slider choice below. The first table or
     * grid row also falls through when the debug flag is set.
     */
    private Fragment initFragmentFor(int rowIndex, Row row) {
        switch(row.getStyle()) {
            case "table":
                if (rowIndex == 0 && Common.DEBUG_FEATURED_SLIDER_ROW) {
                    // a featured first row is shown as a slider
                    break;
                } else {
                    // Only the table fragment receives the row index.
                    return CODESRowFragment.newInstance(row, section.isEnableTitle(), rowIndex);
                }
            case "grid":
                if (rowIndex == 0 && Common.DEBUG_FEATURED_SLIDER_ROW) {
                    // a featured first row is shown as a slider
                    break;
                } else {
                    return CODESGridRowFragment.newInstance(row, section.isEnableTitle());
                }
            case "":
                // a row without a style gets an empty fragment
                return new Fragment();
            case "slider":
            default:
                // intentionally do nothing
                break;
        }
        // Landscape gets the tablet slider and portrait the phone slider.
        if (Common.isLandscapeOrientation()) {
            return SliderRowTabletFragment.newInstance(row);
        } else {
            return SliderRowFragment.newInstance(row);
        }
    }

    /**
     * Starts a new counting round for newChildCount reports and hides the empty view until that
     * round completes.
     */
    public void resetChecks(int newChildCount) {
        childCount = newChildCount;
        visibleChildCount = 0;
        checkedChildCount = 0;

        showEmptyView(false);
    }
    public void checkIfNotEmpty(boolean childHasContent) {
        checkedChildCount++;

        if (childHasContent) {
            visibleChildCount++;
        }

        // With childCount 3 and reports false, false, true, visibleChildCount ends at 1, so the
        // empty view stays hidden.
        if (childCount == checkedChildCount) {
            // check if there was some child with content, if no child fragment has content, show our card
            showEmptyView(visibleChildCount == 0);
        }
    }

    /**
     * Must be called only after onViewCreated has set noContentLayout.
     */
    public void showEmptyView(boolean show) {
        noContentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
