/*
 * Spaces grid items and sets the width of each item that spans fewer columns than the grid, so the
 * columns fit side by side. It uses the edge and collection margins read from the theme, which are
 * zero when there is no theme. The width is computed once in the constructor, while offsets are
 * worked out per item from its span data.
 */
package com.prinorix.ui.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;

public class CenterItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private final int marginTopBottom;
    private final int edgeMarginPx;
    private final int space;
    private final int itemWidth;
    private int layoutWidth = 0;
    private int layoutHeight = 0;

    public CenterItemDecoration(int spanCount, int itemWidth) {
        edgeMarginPx = ConfigurationManager.getTheme().map(Theme::getEdgeMarginPx).orElse(0);
        space = ConfigurationManager.getTheme().map(Theme::getCollectionMarginPx).orElse(0);
        this.spanCount = spanCount;

        // Removes two spaces for each gap between columns, then splits the rest evenly with
        // integer division: width 1000, 3 columns and space 10 give (1000 - 2*20) / 3 = 320.
        if (spanCount > 1) {
            this.itemWidth = (int) ((float) itemWidth - ((spanCount - 1) * (space * 2))) / spanCount;
        } else {
            this.itemWidth = itemWidth;
        }
        // The top margin is three quarters of the edge margin, truncated: 16 px gives 12.
        this.marginTopBottom = (int)(edgeMarginPx * 0.75F);
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state) {
        if(layoutWidth == 0) layoutWidth = view.getLayoutParams().width;
        if(layoutHeight == 0) layoutHeight = view.getLayoutParams().height;

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        int position = layoutParams.getViewLayoutPosition();
        int itemSize;
        int spanIndex;
        if (layoutParams instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams glp = (GridLayoutManager.LayoutParams) layoutParams;
            itemSize = glp.getSpanSize();
            spanIndex = glp.getSpanIndex();
        } else {
            spanIndex = position % spanCount;
            itemSize = 1;
        }

        if (itemSize >= 1 && spanIndex >= 0) {
           // An item as wide as the span count gets the whole space on both sides and keeps its
           // own width and top offset.
           if(itemSize == spanCount) {
                outRect.left = space;
                outRect.right = space;
            } else {
                // Outer columns get half the space on their outer side and a third elsewhere: with
                // space 12, the first column has left 6 and right 4, and a middle column has 4 on
                // each side.
                float left = spanIndex == 0 ? space / 2f : space / 3f;
                float right = spanIndex == spanCount - 1 ? space / 2f : space / 3f;

                if(outRect.left == 0) outRect.left = (int) left;
                if(outRect.right == 0) outRect.right = (int) right;

                outRect.top = marginTopBottom;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = itemWidth;
            }
        }
    }
}
