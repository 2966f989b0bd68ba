/*
 * Helpers that replace a view's click or check listener with a press-style pulse. The view shrinks
 * to 80% over 300 ms with deceleration, then grows back to full size over 100 ms with
 * acceleration. The optional callback runs only after that second step, and the two interpolators
 * are shared statics.
 */
package com.prinorix.ui.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;

import timber.log.Timber;

public class AnimationUtils {

    private static final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    private static final AccelerateInterpolator sAccelerator = new AccelerateInterpolator();

    public interface OnAnimationEndListener {
        void onAnimationEnd(View view);
    }

    /**
     * Takes over the view's click listener, so any earlier one is replaced. The callback runs when
     * the animation ends rather than on the click itself, and a null callback just plays the
     * pulse.
     */
    public static void animateView(final View view, final OnAnimationEndListener animationEndListener) {
        view.setOnClickListener(mView ->
            mView.animate()
                .setDuration(300)
                .scaleX(0.8f)
                .scaleY(0.8f)
                .setInterpolator(sDecelerator)
                .withEndAction(() ->
                    mView.animate()
                        .setDuration(100)
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setInterpolator(sAccelerator)
                        .withEndAction(() -> {
                            if (animationEndListener != null) {
                                animationEndListener.onAnimationEnd(mView);
                            }
                        })
                )
        );
    }

    public static void setAnimationAtCheckedChangeListener(final CheckBox checkBox, final OnAnimationEndListener animationEndListener) {
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Timber.d("like checked true");
                buttonView.animate()
                    .setDuration(300)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setInterpolator(sDecelerator)
                    .withEndAction(() -> {
                        buttonView.animate()
                            .setDuration(100)
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setInterpolator(sAccelerator)
                            .withEndAction(() -> {
                                if (animationEndListener != null) {
                                    animationEndListener.onAnimationEnd(buttonView);
                                }
                            }
                        );
                    }
                );
            } else {
                // Unchecking is turned straight back into checking, which fires this listener
                // again with isChecked true and plays the pulse, so the box never stays unchecked.
                checkBox.setChecked(true);
            }
        });
    }
}
