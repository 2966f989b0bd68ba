/*
 * Configures RecyclerView smooth scrolling for TV lists: both snap preferences align the target's
 * start edge with the list's start, and the speed is scaled by screen density.
 */
package com.prinorix.ui.view.custom.tv;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Smooth scroller for remote-control lists: the target item is brought to the start of the list,
 * so the selected item keeps the same place while the row moves under it.
 */
public class TvSmoothScroller extends LinearSmoothScroller {

    /**
     * Milliseconds per inch; slower than the default 25 so each step can be followed on a TV.
     */
    private static final float MILLISECONDS_PER_INCH = 50f;

    public TvSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Time per pixel; at densityDpi 320 that is 50 / 320 ≈ 0.16 ms, so a 640 px scroll takes
        // about 100 ms.
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
    }
}
