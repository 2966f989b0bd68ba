/*
 * A linear layout manager whose smooth scrolling stops with the target item centered in the list,
 * rather than just brought into view, at a fixed speed per inch.
 */
package com.prinorix.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenteredLayoutManager extends LinearLayoutManager {
    public CenteredLayoutManager(Context context) {
        super(context);
    }

    public CenteredLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenteredLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // This allows us to smoothly scroll to the center of a recycler view
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                        int snapPreference) {
                // Returns the distance between the two centers: box 0..1000 and view 100..300 give
                // 500 - 200 = 300. The snap preference is ignored.
                return (boxStart + (boxEnd - boxStart) / 2) -
                        (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Gives milliseconds per pixel: 400 ms per inch divided by the screen dpi, so at
                // 400 dpi each pixel takes 1 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public void scrollToPositionWithOffset(int position, int offset) {
        // A plain pass-through to the base class; it adds no centering.
        super.scrollToPositionWithOffset(position, offset);
    }

    private static final float MILLISECONDS_PER_INCH = 400f;
}
