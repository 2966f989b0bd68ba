/*
 * Draws one drawable at reduced opacity and switches it to full opacity while the view holds a
 * state chosen by the subclass. The chosen state and the empty catch-all state both map to the
 * same drawable, so only the alpha changes.
 */
package com.prinorix.ui.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Drawable that has alphaEffect
 */
public abstract class ActiveStateEffectDrawable extends StateListDrawable {

    private final int activeState;
    private int alpha = 0x66;

    public ActiveStateEffectDrawable(Drawable drawable) {
        activeState = getActiveStateId();
        addState(new int[]{activeState}, drawable);
        addState(new int[]{}, drawable);
    }

    public ActiveStateEffectDrawable(Drawable drawable, int alpha) {
        activeState = getActiveStateId();
        addState(new int[]{activeState}, drawable);
        addState(new int[]{}, drawable);
        this.alpha = alpha;
    }

    /**
     * This need to return a
     * state that wanted to use as a
     * pressState
     */
    protected abstract int getActiveStateId();

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean pressed = false;
        for (int state : stateSet) {
            if (state == activeState) {
                pressed = true;
                break;
            }
        }

        // Alpha 0xFF is fully opaque; otherwise the stored value dims the drawable, which is 0x66
        // (102 of 255) unless the constructor overrode it.
        super.setAlpha(pressed ? 0xFF : alpha);
        return super.onStateChange(stateSet);
    }
}
