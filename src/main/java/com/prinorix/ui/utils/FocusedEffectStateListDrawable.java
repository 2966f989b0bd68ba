package com.prinorix.ui.utils;

import android.graphics.drawable.Drawable;

/**
 * A {@link ActiveStateEffectDrawable} that alters the its effect when it is focused.
 */
public class FocusedEffectStateListDrawable extends ActiveStateEffectDrawable {
    /**
     * Applies the given effect while the drawable is in the focused state.
     */
    public FocusedEffectStateListDrawable(final Drawable drawable, final int effect) {
        super(drawable, effect);
    }

    public FocusedEffectStateListDrawable(final Drawable drawable) {
        super(drawable);
    }

    /**
     * Picks the state the parent class treats as active.
     */
    @Override
    protected int getActiveStateId() {
        return android.R.attr.state_focused;
    }
}
