package com.prinorix.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager that places each item not in the first column right after the width of the previous child
 */
public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Column 0 keeps the padding-left edge. Other columns start after the widths of the children
     * before them in the row, and each child keeps the width the grid measured for it.
     */
    @Override
    public void layoutDecoratedWithMargins(final View child, final int left, final int top, final int right, final int bottom) {
        final int childPosition = getPosition(child);
        final int spanIndex = childPosition % getSpanCount();
        int widthSum = 0;

        final boolean isFirstColumn = spanIndex == 0;
        if (childPosition > 0 && !isFirstColumn) {
            // The earlier children of the row are found by their adapter positions.
            for (int i = 1; i <= spanIndex; i++) {
                widthSum += findViewByPosition(childPosition - i).getWidth();
            }
        }

        super.layoutDecoratedWithMargins(child, widthSum + getPaddingLeft() /* shift right */, top,
                widthSum + getPaddingLeft() + right - left, bottom);
    }

}
