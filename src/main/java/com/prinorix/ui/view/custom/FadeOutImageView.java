/*
 * Draws the image into an offscreen layer and then masks that layer with a vertical gradient, so
 * only the image loses alpha, not what lies behind the view. The gradient is rebuilt on every size
 * change, which keeps the fade tied to the bottom half of the current height.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that fades out to transparent towards its bottom edge, so it blends into the background
 * behind it.
 */
public class FadeOutImageView extends AppCompatImageView {

    private final Paint fadePaint = new Paint();

    public FadeOutImageView(Context context) {
        super(context);
        init();
    }

    public FadeOutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadeOutImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // DST_IN keeps the already drawn image only where the paint is opaque, scaling its alpha
        // by the gradient's alpha.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // CLAMP carries the end colors past the gradient: opaque above h/2 and transparent at h.
        // For h = 200, alpha falls from full at y = 100 to none at y = 200.
        super.onSizeChanged(w, h, oldw, oldh);
        // Fully opaque down to the middle, then fading to nothing at the bottom edge.
        fadePaint.setShader(new LinearGradient(0, h / 2f, 0, h, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first layout there is no size and no shader yet, so the image is drawn
        // plainly.
        if (getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        // The layer confines the DST_IN mask to what this view drew.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fadePaint);
        canvas.restoreToCount(save);
    }
}
