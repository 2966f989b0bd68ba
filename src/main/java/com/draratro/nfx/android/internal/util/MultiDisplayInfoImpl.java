/*
 * Reports the display layout as a single panel. Every index-taking method ignores its index and
 * answers for the default display, with offsets always (0, 0). That display is looked up afresh
 * from the DisplayManager on each call, and the lazily created singleton keeps no display state,
 * so each answer reflects the display as it is at that moment.
 */
package com.draratro.nfx.android.internal.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.prinorix.app.App;

/**
 * Display layout of the device as panels of one logical screen. A device with a single panel has
 * one display, the default display, at offset (0, 0).
 */
public class MultiDisplayInfoImpl {

    private static MultiDisplayInfoImpl sInstance;

    /**
     * Synchronized so that two first calls on different threads cannot build two instances.
     */
    public static synchronized MultiDisplayInfoImpl getInstance() {
        if (sInstance == null) {
            sInstance = new MultiDisplayInfoImpl();
        }
        return sInstance;
    }

    private MultiDisplayInfoImpl() {
    }

    public Display getDefaultDisplay() {
        DisplayManager displayManager = (DisplayManager) App.getInstance().getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    public int getCount() {
        return 1;
    }

    @Deprecated
    public int getOrientation() {
        return getDefaultDisplay().getOrientation();
    }

    public int getRotation() {
        return getDefaultDisplay().getRotation();
    }

    /**
     * The real size covers the whole panel, including areas that system decorations cover. The
     * index is never checked.
     */
    public int getWidth(int i) {
        return getRealSize().x;
    }

    public int getHeight(int i) {
        return getRealSize().y;
    }

    public int getOffsetX(int i) {
        return 0;
    }

    public int getOffsetY(int i) {
        return 0;
    }

    public Point getOffset(int i) {
        return new Point(getOffsetX(i), getOffsetY(i));
    }

    public void getMetrics(int i, DisplayMetrics displayMetrics) {
        getDefaultDisplay().getRealMetrics(displayMetrics);
    }

    private Point getRealSize() {
        Point size = new Point();
        getDefaultDisplay().getRealSize(size);
        return size;
    }
}
