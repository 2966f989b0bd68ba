/*
 * Measures a FrameLayout so its content area keeps a chosen width-to-height ratio by shrinking one
 * side of the size the parent offers. setAspectRatio stores the ratio and requests a new layout
 * pass. onMeasure then rewrites both measure specs before FrameLayout measures the children. A
 * ratio of zero, like the initial -1, leaves measuring unchanged.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/* Layout that allows forcing aspect ratio and scale its content to fit in
* Use and implementation is same as FrameLayout, with additional setAspectRatio method
*/
public class AspectFrameLayout extends FrameLayout {

    /**
     * Target width divided by height; any value not above zero turns the forcing off.
     */
    private double mTargetAspect = -1.0;

    public AspectFrameLayout(@NonNull Context context) {
        super(context);
    }

    public AspectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspectFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Negative ratios throw, zero is accepted and disables forcing, and setting the same ratio
     * again skips the relayout.
     */
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0.0) {
            throw new IllegalArgumentException();
        }

        if (this.mTargetAspect != aspectRatio) {
            this.mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0.0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizontalPadding;
            initialHeight -= verticalPadding;

            double viewAspectRatio = (double) initialWidth / initialHeight;
            // Relative mismatch between the target and available ratios: a target of 16/9 ≈ 1.78
            // in a 1000x1000 content box gives 0.78. Values within 1% leave the parent's specs
            // untouched.
            double factor = mTargetAspect / viewAspectRatio - 1.0;
            if (!(Math.abs(factor) < 0.01)) {
                if (factor > 0.0) {
                    // A positive factor means the box is too tall, so 1000 / 1.78 gives a height
                    // of 562; otherwise the width is cut from the height.
                    initialHeight = (int) (initialWidth / mTargetAspect);
                } else {
                    initialWidth = (int) (initialHeight * mTargetAspect);
                }
                // Padding is added back so the ratio applies to the content area only, and both
                // specs become EXACTLY whatever mode the parent sent.
                initialWidth += horizontalPadding;
                initialHeight += verticalPadding;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
