package com.prinorix.utils;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing, so a caller overrides only the one it needs.
 */
public class SimpleAnimationListenerImpl implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
