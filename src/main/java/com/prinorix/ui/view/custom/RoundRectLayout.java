/*
 * Draws, in order, a shadow shape, the children clipped to a rounded rectangle, an optional border
 * and, while selected, a focus border. The setters only store values and invalidate. dispatchDraw
 * rebuilds the content rectangle and clip path from the current size, corner radius and shadow
 * radius on every pass, so the setters may be called in any order, before or after layout.
 * drawStroke reads the contentRect set in that pass and must run after it.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Utils;

/**
 * Aspect-ratio frame whose children are clipped to a rounded rectangle. It can draw a shadow
 * behind the content, a border around it, and a focus border while the view is selected.
 */
public class RoundRectLayout extends AspectFrameLayout {

    private final Path clipPath = new Path();
    /**
     * Drawing area inset by the shadow radius on every side, e.g. a 200x100 view with an 8px
     * shadow gives 8,8 to 192,92.
     */
    private final RectF contentRect = new RectF();
    private final RectF strokeRect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float cornerRadius = 0;
    /**
     * 0 turns the normal border off.
     */
    private int borderWidth = 0;
    /**
     * Shadow radius in pixels; the content is inset by it so the shadow stays inside the bounds.
     */
    private int shadowRadiusPx = 0;
    private boolean supportBorder = true;
    private boolean supportSelectedBorder = true;

    public RoundRectLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public RoundRectLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundRectLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        borderPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStyle(Paint.Style.FILL);

        // The focus border follows the theme; an unset color or thickness falls back to white and
        // 3dp.
        int focusColor = ConfigurationManager.getTheme().map(Theme::getFocusBorderColor).orElse(0);
        selectedBorderPaint.setStyle(Paint.Style.STROKE);
        selectedBorderPaint.setColor(focusColor != 0 ? focusColor : Color.WHITE);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public void setBorderPx(int color, int width) {
        borderPaint.setColor(color);
        borderPaint.setStrokeWidth(width);
        this.borderWidth = width;
        invalidate();
    }

    /**
     * The radius is in dp, e.g. 4 gives 8px on a 2x screen.
     */
    public void setShadow(int color, int radius) {
        shadowRadiusPx = Utils.convertDpToPixels(radius);
        shadowPaint.setColor(color);
        if (shadowRadiusPx > 0) {
            // The shadow layer has no offset, so it spreads equally on all sides of the filled
            // shape.
            shadowPaint.setShadowLayer(shadowRadiusPx, 0, 0, color);
        } else {
            shadowPaint.clearShadowLayer();
        }
        invalidate();
    }

    public void setSupportBorder(boolean supportBorder) {
        this.supportBorder = supportBorder;
        invalidate();
    }

    public void setSupportSelectedBorder(boolean supportSelectedBorder) {
        this.supportSelectedBorder = supportSelectedBorder;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The focus border depends on the selected state.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentRect(w, h);
    }

    private void updateContentRect(int w, int h) {
        contentRect.set(shadowRadiusPx, shadowRadiusPx, w - shadowRadiusPx, h - shadowRadiusPx);
        clipPath.reset();
        clipPath.addRoundRect(contentRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Recomputed on every draw because setCornerRadius and setShadow only invalidate and don't
        // rebuild the path.
        updateContentRect(getWidth(), getHeight());

        // The filled shape with its shadow layer is drawn before the children, so they are painted
        // over it and the shadow sits behind them; a transparent color skips it.
        if (shadowRadiusPx > 0 && shadowPaint.getColor() != 0) {
            canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, shadowPaint);
        }

        if (cornerRadius > 0) {
            // Saving and restoring limits the clip to the children, so the canvas is back to its
            // old state for the borders.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            // With square corners the children are drawn unclipped, including anything outside the
            // inset content rectangle.
            super.dispatchDraw(canvas);
        }

        // Borders come after the children so they are drawn on top of them.
        if (supportBorder && borderWidth > 0) {
            drawStroke(canvas, borderPaint, borderWidth);
        }

        if (supportSelectedBorder && isSelected()) {
            int thickness = Utils.getFocusBorderThickness();
            if (thickness <= 0) {
                thickness = Utils.convertDpToPixels(3);
            }
            selectedBorderPaint.setStrokeWidth(thickness);
            drawStroke(canvas, selectedBorderPaint, thickness);
        }
    }

    /**
     * The stroke is drawn inside the content rect, so a wide border does not spill out of it.
     */
    private void drawStroke(Canvas canvas, Paint paint, int width) {
        // Example: a 4px stroke on content 0..100 with radius 10 gives a rect of 2..98 with radius
        // 8; the stroke is centered on that outline, so it covers 0..4 and its outer edge meets
        // the content edge.
        float half = width / 2f;
        strokeRect.set(contentRect.left + half, contentRect.top + half, contentRect.right - half, contentRect.bottom - half);
        // Clamped so a stroke wider than twice the corner radius draws square corners instead of
        // using a negative radius.
        float radius = Math.max(0, cornerRadius - half);
        canvas.drawRoundRect(strokeRect, radius, radius, paint);
    }
}
