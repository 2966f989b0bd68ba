/*
 * Draws the image normally, then paints a translucent black rectangle over the part to the right
 * of the progress point. setProgress stores a clamped value and invalidates, and onDraw reads that
 * value on the next pass.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that shows a progress in percent: the part not yet reached is dimmed.
 */
public class ProgressImageView extends AppCompatImageView {

    private final Paint dimPaint = new Paint();
    /**
     * Starts at 100, so the image is undimmed until a progress is set.
     */
    private int progress = 100;

    public ProgressImageView(Context context) {
        super(context);
        init();
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Black at about 60% opacity.
        dimPaint.setColor(0x99000000);
    }

    /**
     * Values are clamped to 0..100; 100 shows the image undimmed.
     */
    public void setProgress(int progress) {
        // For example 150 becomes 100, and -5 becomes 0, which dims the whole width.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the dim rectangle lands on top of it.
        super.onDraw(canvas);
        if (progress < 100) {
            // The dimmed part starts where the progress ends, e.g. 40 on a 200px view dims 80..200.
            float left = getWidth() * progress / 100f;
            canvas.drawRect(left, 0, getWidth(), getHeight(), dimPaint);
        }
    }
}
