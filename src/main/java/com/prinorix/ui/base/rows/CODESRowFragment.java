/*
 * Builds the plain row fragment. On TV, the factory returns the TV subclass instead, with the same
 * arguments. Load-more is always handed to the adapter. Opening the row's child replaces the
 * content area with the detail section named by the row, and the change can be undone with Back.
 */
package com.prinorix.ui.base.rows;

import android.os.Bundle;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.manager.configuration.Row;
import com.prinorix.ui.base.CODESSectionFragment;
import com.prinorix.ui.base.rows.tv.CODESTVRowFragment;

public class CODESRowFragment extends BaseRowFragment {

    public static CODESRowFragment newInstance(Row row, boolean isEnableTitle, Integer position) {
        CODESRowFragment fragment;
        // CODESTVRowFragment must be a subclass of this class for the assignment to compile. Both
        // kinds get an identical bundle.
        if (Common.isTV()) {
            fragment = new CODESTVRowFragment();
        } else {
            fragment = new CODESRowFragment();
        }

        Bundle args = new Bundle();
        args.putSerializable("param_row", row);
        // The position is boxed and may be null. putSerializable accepts that, where putInt would
        // not.
        args.putSerializable("param_index", position);
        args.putSerializable("param_isEnableTitle", isEnableTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void handleMoreLoading(boolean isCanLoadMore) {
        adapter.setLoadMoreNeeded(isCanLoadMore, this);
    }

    @Override
    protected void openChild() {
        if ((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_layout, CODESSectionFragment.newInstance(row.getDetail()))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    protected boolean isGridMode() {
        return false;
    }
}
