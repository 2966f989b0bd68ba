/*
 * Turns the parent field's text background into a state list: the focused state uses a border in
 * focusColor, and every other state uses the parent's drawable.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.prinorix.utils.Utils;

/**
 * Field for remote-control forms: the text background gets a border of the focus color while the
 * field has focus.
 */
public class TvCodesFieldLayout extends CodesFieldLayout {

    /**
     * Stays 0 until setFocusParameters is called; createTextBackgroundDrawable reads it each time
     * it builds the background.
     */
    private int focusColor = 0;

    public TvCodesFieldLayout(Context context) {
        super(context);
    }

    public TvCodesFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvCodesFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFocusParameters(int focusColor) {
        // Stored before refreshTextBackground runs, so a background built there sees the new
        // color.
        this.focusColor = focusColor;
        refreshTextBackground();
    }

    /**
     * The focused state keeps the background and radius and swaps the border for the focus color,
     * at least the theme focus thickness (2dp when unset) wide.
     */
    @Override
    protected Drawable createTextBackgroundDrawable() {
        // E.g. a 1px border with a 3px theme thickness gives a 3px focus border, while a wider
        // border of the field itself is kept.
        int focusWidth = Math.max(borderWidth, Utils.getFocusBorderThickness());
        if (focusWidth <= 0) {
            focusWidth = Utils.convertDpToPixels(2);
        }
        StateListDrawable drawable = new StateListDrawable();
        // A state list uses the first entry that matches, so the focused entry must come before
        // the empty catch-all entry.
        drawable.addState(new int[]{android.R.attr.state_focused},
                createGradientDrawable(backgroundColor, cornerRadius, focusWidth, focusColor));
        drawable.addState(new int[]{}, super.createTextBackgroundDrawable());
        return drawable;
    }
}
