/*
 * Both startScroll overloads pass fixedDuration to the base Scroller, so every scroll lasts the
 * same time whatever duration the caller asks for.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that ignores the requested duration and always scrolls in a fixed time; used to set the
 * page change speed of a ViewPager.
 */
public class FixedSpeedScroller extends Scroller {

    /**
     * Milliseconds, 1000 until setFixedDuration changes it; a new value applies only to scrolls
     * started after the call.
     */
    private int fixedDuration = 1000;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setFixedDuration(int duration) {
        this.fixedDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }
}
