/*
 * Gives one shared entry point to facts about the device's displays: how many there are, the
 * rotation, and each display's size, offset and metrics. Every method forwards its arguments
 * unchanged to the MultiDisplayInfoImpl instance fetched when the wrapper is built, so all results
 * come from that object.
 */
package com.draratro.nfx.largescreen.util;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.draratro.nfx.android.internal.util.MultiDisplayInfoImpl;

public class MultiDisplayInfo {
    private static MultiDisplayInfo sMultiDisplayInfo;
    private final MultiDisplayInfoImpl mImpl = MultiDisplayInfoImpl.getInstance();

    /**
     * Creates the wrapper on the first call and returns that same object on every later call.
     */
    public static MultiDisplayInfo getInstance() {
        if (sMultiDisplayInfo == null) {
            sMultiDisplayInfo = new MultiDisplayInfo();
        }
        return sMultiDisplayInfo;
    }

    private MultiDisplayInfo() {
    }

    public Display getDefaultDisplay() {
        return this.mImpl.getDefaultDisplay();
    }

    public int getCount() {
        return this.mImpl.getCount();
    }

    @Deprecated
    public int getOrientation() {
        return this.mImpl.getOrientation();
    }

    public int getRotation() {
        return this.mImpl.getRotation();
    }

    /**
     * The display index is passed through unchecked here, so any range rule belongs to the
     * delegate.
     */
    public int getWidth(int i) {
        return this.mImpl.getWidth(i);
    }

    public int getHeight(int i) {
        return this.mImpl.getHeight(i);
    }

    public int getOffsetX(int i) {
        return this.mImpl.getOffsetX(i);
    }

    public int getOffsetY(int i) {
        return this.mImpl.getOffsetY(i);
    }

    public Point getOffset(int i) {
        return this.mImpl.getOffset(i);
    }

    /**
     * Fills the caller's DisplayMetrics in place instead of returning a new object.
     */
    public void getMetrics(int i, DisplayMetrics displayMetrics) {
        this.mImpl.getMetrics(i, displayMetrics);
    }
}
