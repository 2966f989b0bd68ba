/*
 * Static helpers that start one-shot animations and return at once: scale pulses, entrances and
 * fades go through each view's own ViewPropertyAnimator, while number counts and progress moves
 * use ValueAnimator and ObjectAnimator. Nothing is tracked or cancelled here; a new call that
 * animates the same property of a view takes over from the running animation of that property.
 */
package com.prinorix.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Small view animations used by polls, product offerings, messages and the video header.
 */
public final class AnimationUtils {

    /**
     * Duration of each half of the pulse, so one beat lasts 300 ms.
     */
    private static final long BEAT_DURATION = 150;
    private static final float BEAT_SCALE = 1.1f;

    private static final long SCALE_DOWN_DURATION = 400;
    /**
     * The entrance starts at three times the view's size.
     */
    private static final float SCALE_DOWN_START = 3f;

    private static final long PROGRESS_DURATION = 1000;

    private AnimationUtils() {}

    /**
     * A single pulse: the view grows by a tenth and returns to its size.
     */
    public static void beat(View view) {
        // The shrink back is chained in the end action so it starts only after the growth
        // finishes; started together, the later targets would replace the earlier ones.
        view.animate()
                .scaleX(BEAT_SCALE)
                .scaleY(BEAT_SCALE)
                .setDuration(BEAT_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(BEAT_DURATION)
                        .start())
                .start();
    }

    /**
     * Shows the view and stamps it in: from three times its size and transparent down to its own
     * size, fully opaque.
     */
    public static void scaleDown(View view) {
        scaleDown(view, null);
    }

    /**
     * Same as {@link #scaleDown(View)}; the listener, which may be null, hears the animation.
     */
    public static void scaleDown(View view, Animator.AnimatorListener listener) {
        // Start values are set by hand because the view animator only moves from the current
        // values to the targets.
        view.setVisibility(View.VISIBLE);
        view.setScaleX(SCALE_DOWN_START);
        view.setScaleY(SCALE_DOWN_START);
        view.setAlpha(0f);
        // The overshoot carries the view a little below its own size before it settles at 1;
        // passing a null listener removes one left on this view's animator by an earlier call.
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(SCALE_DOWN_DURATION)
                .setInterpolator(new OvershootInterpolator())
                .setListener(listener)
                .start();
    }

    /**
     * Fades the view to the given alpha over the duration in milliseconds, then runs the end
     * action, which may be null.
     */
    public static void setAlphaAnimation(View view, float alpha, long duration, Runnable endAction) {
        // The platform runs an end action only when the fade ends normally, not when it is
        // cancelled.
        view.animate()
                .alpha(alpha)
                .setDuration(duration)
                .withEndAction(() -> {
                    if (endAction != null) {
                        endAction.run();
                    }
                })
                .start();
    }

    /**
     * Counts the text from one value to another, each step written with the format, e.g. "%d".
     */
    public static void counterView(int from, int to, TextView view, String format, long duration) {
        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        // The format gets a single int argument, and the default locale decides how the digits are
        // written.
        animator.addUpdateListener(animation ->
                view.setText(String.format(Locale.getDefault(), format, (int) animation.getAnimatedValue())));
        animator.start();
    }

    /**
     * Counts the text from one percentage to another, shown as e.g. "33%".
     */
    public static void percentView(int from, int to, TextView view, long duration) {
        // "%%" is an escaped percent sign, so 33 is written as "33%".
        counterView(from, to, view, "%d%%", duration);
    }

    /**
     * Moves the progress bar from where it is to the given progress.
     */
    public static void progress(ProgressBar progressBar, int progress) {
        // The animator drives the bar through its progress setter, starting from the current
        // value, so repeated calls carry on from wherever the bar is.
        final ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
        animator.setDuration(PROGRESS_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
