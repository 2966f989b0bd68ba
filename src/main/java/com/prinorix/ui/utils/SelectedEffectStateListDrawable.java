package com.prinorix.ui.utils;

import android.graphics.drawable.Drawable;

/**
 * A {@link ActiveStateEffectDrawable} that alters the its effect when it is selected.
 */
public class SelectedEffectStateListDrawable extends ActiveStateEffectDrawable {
    public SelectedEffectStateListDrawable(final Drawable drawable, final int effect) {
        super(drawable, effect);
    }

    public SelectedEffectStateListDrawable(final Drawable drawable) {
        super(drawable);
    }

    /**
     * Picks the state the parent class treats as active; here that is the selected state.
     */
    @Override
    protected int getActiveStateId() {
        return android.R.attr.state_selected;
    }
}
