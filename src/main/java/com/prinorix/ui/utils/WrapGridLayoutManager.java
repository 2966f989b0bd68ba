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
     * Column 0 keeps the padding-left edge. Other columns start after the width of the child at
     * the previous adapter position, so only one preceding width is added, not a running sum.
     */
    @Override
    public void layoutDecoratedWithMargins(final View child, final int left, final int top, final int right, final int bottom) {
        final int childPosition = getPosition(child);
        final int spanIndex = childPosition % getSpanCount();
        int widthSum = 0;

        final boolean isFirstColumn = spanIndex == 0;
        if (childPosition > 0 && !isFirstColumn) {
            // getChildAt takes a layout index, so the previous adapter position matches only when
            // the first visible child is at position 0. The passed right edge is kept unchanged.
            widthSum = getChildAt(childPosition - 1).getWidth();
        }

        super.layoutDecoratedWithMargins(child, widthSum + getPaddingLeft() /* shift right */, top, right, bottom);
    }

}
