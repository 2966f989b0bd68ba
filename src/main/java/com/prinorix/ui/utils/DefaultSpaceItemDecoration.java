/*
 * Pads every item by the same pixel amount on all four sides, so neighbouring items end up two
 * amounts apart.
 */
package com.prinorix.ui.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DefaultSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int spaceValue;

    public DefaultSpaceItemDecoration(int spaceValue) {
        this.spaceValue = spaceValue;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spaceValue;
        outRect.left = spaceValue;
        outRect.right = spaceValue;
        outRect.bottom = spaceValue;
    }
}
