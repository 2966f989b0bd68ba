/*
 * Paints a help overlay with these layers: a dimmed background, a tinted left strip and right half
 * each edged by an app-colored line, a top-down gradient, a centered instruction text, the arrow
 * drawable rotated on the left, and a label with the same arrow on the right. Colors, margins and
 * the text shadow come from the configuration theme through updateTheme. Geometry is computed in
 * updateBounds on every size change, and onDraw only paints those stored rects and points.
 */
package com.prinorix.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class LoopHelpOverlay extends View {

    /**
     * Captured when the view is constructed. If no theme is configured, every value read from it
     * in updateTheme falls back to 0.
     */
    Optional<Theme> theme = ConfigurationManager.getTheme();
    private Paint linePaint;
    private Paint leftTransparencyPaint;
    private Paint rightTransparencyPaint;

    private int appColor;
    private int edgeMarginPx;
    private Rect leftLineBounds;
    private Rect rightLineBounds;
    private Rect leftTransparencyBounds;
    private Rect rightTransparencyBounds;
    private Paint topGradientPaint;
    private Paint textPaint;
    private Paint rightTextPaint;

    private String instructionText;
    private int textColor;
    private int navBackgroundHeightPx;
    private Drawable leftArrowDrawable;
    private Drawable rightArrowDrawable;
    private Rect leftArrowBounds;
    private Point leftArrowCenter;
    private String rightText;
    private Point rightPoint;
    private Rect rightArrowBounds;
    private Rect rightRectTextBounds;

    public LoopHelpOverlay(Context context) {
        super(context);
        init(context);
    }

    public LoopHelpOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoopHelpOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public LoopHelpOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Allocates every Paint, Rect and Point once, so updateBounds and onDraw can mutate and reuse
     * them. updateTheme must run last because it configures these paints. Both arrows load the
     * same drawable resource.
     */
    private void init(Context context){
        this.linePaint = new Paint();
        this.leftTransparencyPaint = new Paint();
        this.rightTransparencyPaint = new Paint();
        this.leftLineBounds = new Rect();
        this.rightLineBounds = new Rect();
        this.leftTransparencyBounds = new Rect();
        this.rightTransparencyBounds = new Rect();
        this.topGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint();
        this.rightTextPaint = new Paint();

        leftArrowDrawable = context.getResources().getDrawable(R.drawable.help_overlay_arrow);
        leftArrowBounds = new Rect();
        leftArrowCenter = new Point();
        rightArrowDrawable = context.getResources().getDrawable(R.drawable.help_overlay_arrow);
        rightArrowBounds = new Rect();
        rightRectTextBounds = new Rect();
        rightPoint = new Point();
        updateTheme();
    }

    /**
     * The strip tints come from the theme's app color with alpha adjusted to .2 for the left strip
     * and .3 for the right half.
     */
    private void updateTheme() {
        edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        appColor = theme.map(Theme::getAppColor).orElse(0);
        textColor = theme.map(Theme::getTextColor).orElse(0);
        navBackgroundHeightPx = theme.map(Theme::getNavBackgroundHeightPx).orElse(0);

        linePaint.setColor(appColor);
        leftTransparencyPaint.setColor(Utils.adjustAlpha(appColor, .2f));
        rightTransparencyPaint.setColor(Utils.adjustAlpha(appColor, .3f));

        FontManager.Font primaryFont = App.graph().fontManager().getPrimaryFont();

        textPaint.setTypeface(primaryFont.getTypeFace());
        textPaint.setTextSize(Utils.convertDpToPixels(28));
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        rightTextPaint.setTypeface(primaryFont.getTypeFace());
        rightTextPaint.setTextSize(Utils.convertDpToPixels(28));
        rightTextPaint.setColor(textColor);

        // The shadow is added only for dark text and only to the centered instruction paint, not
        // to the right label. With zero opacity, the theme's shadow color is used as is.
        if (Utils.isDark(textColor)) {
            int shadowColor = theme.map(Theme::getShadowColor).orElse(0);
            float opacity = theme.map(Theme::getShadowOpacity).orElse(0f);

            if (opacity != 0) {
                shadowColor = Utils.replaceAlpha(shadowColor, opacity);
            }

            float shadowRadius = theme.map(Theme::getShadowRadius).orElse(0);
            float shadowOffset = theme.map(Theme::getShadowOffsetPx).orElse((float) 0);

            textPaint.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, shadowColor);
        }

        instructionText = this.getContext().getString(R.string.tap_left_right_navigate);
        rightText = this.getContext().getString(R.string.next);
    }

    public void drawMultiline(Canvas canvas, String str, int x, int y, Paint paint)
    {
        String[] lines = str.split("\n");
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += -paint.ascent() + paint.descent();
        }
    }

    /**
     * Needs the view's size, so onSizeChanged calls it. On a 1000×600 view, the left strip spans x
     * 0–200 with its line from 200 to 200 + 4dp, the right half starts at 500 with its line there,
     * and centerHeight is 300.
     */
    public void updateBounds() {
        int edge = (int) Utils.convertDpToPixels(4);
        int arrowSize = (int) Utils.convertDpToPixels(30);
        int arrowOffset = (int) (arrowSize / 2);
        int centerHeight = getHeight() / 2;

        /*left transparent area*/
        leftTransparencyBounds.top = 0;
        leftTransparencyBounds.bottom = getHeight();
        leftTransparencyBounds.left = 0;
        leftTransparencyBounds.right = (int) (getWidth() * .2f);

        leftLineBounds.top = 0;
        leftLineBounds.bottom = getHeight();
        leftLineBounds.left = (int) (getWidth() * .2f);
        leftLineBounds.right = leftLineBounds.left + edge;

        /*right transparent area*/
        rightTransparencyBounds.top = 0;
        rightTransparencyBounds.bottom = getHeight();
        rightTransparencyBounds.left = (int) (getWidth() * .5f);
        rightTransparencyBounds.right = getRight();

        rightLineBounds.top = 0;
        rightLineBounds.bottom = getHeight();
        rightLineBounds.left = rightTransparencyBounds.left;
        rightLineBounds.right = rightLineBounds.left + edge;

        /*gradient to black*/
        topGradientPaint.setShader(new LinearGradient(0,0,0, getBottom(), Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));

        /*left button*/
        leftArrowCenter.x = (int) (leftTransparencyBounds.right / 2);
        // Centers the left arrow, an arrowSize square, in the left strip and on the vertical
        // middle (x 100, y 300 in the example).
        leftArrowCenter.y = centerHeight;
        leftArrowBounds.left = leftArrowCenter.x - arrowOffset;
        leftArrowBounds.right = leftArrowBounds.left + arrowSize;
        leftArrowBounds.top = leftArrowCenter.y - arrowOffset;
        leftArrowBounds.bottom = leftArrowBounds.top + arrowSize;
        leftArrowDrawable.setBounds(leftArrowBounds);

        /*right button*/
        textPaint.getTextBounds(rightText, 0, rightText.length(), rightRectTextBounds);
        // Measures the label with textPaint, which shares typeface and size with rightTextPaint.
        int width = rightRectTextBounds.right - rightRectTextBounds.left;
        int height = rightRectTextBounds.bottom - rightRectTextBounds.top;
        // Centers the text and arrow together in the right half. On a 1000px view the center is
        // 750, so a text width of 120 and an arrow of 90 give x = 750 - 105 = 645.
        rightPoint.x = getWidth() - (getWidth() - rightTransparencyBounds.left) / 2 - (width + arrowSize) / 2;
        // Lowers the baseline by half the text height so the glyphs sit around the vertical
        // middle.
        rightPoint.y = centerHeight + height / 2;

        // Places the arrow after the text with the theme's edge margin between them, its top 25dp
        // above the baseline.
        rightArrowBounds.left = rightPoint.x + width + edgeMarginPx;
        rightArrowBounds.right = rightArrowBounds.left + arrowSize;
        rightArrowBounds.top = rightPoint.y - (int) Utils.convertDpToPixels(25);
        rightArrowBounds.bottom = rightArrowBounds.top + arrowSize;
        rightArrowDrawable.setBounds(rightArrowBounds);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint order matters: each layer covers the earlier ones, so text and arrows are drawn
        // last to stay on top.
        canvas.drawColor(0x88000000);

        /*draw left and right areas*/
        canvas.drawRect(leftTransparencyBounds, leftTransparencyPaint);
        canvas.drawRect(rightTransparencyBounds, rightTransparencyPaint);

        canvas.drawRect(leftLineBounds, linePaint);
        canvas.drawRect(rightLineBounds, linePaint);

        // drawPaint fills the whole canvas; the shader set in updateBounds fades from black at the
        // top to transparent at getBottom().
        canvas.drawPaint(topGradientPaint);

        // The first baseline sits at the theme's nav background height. CENTER alignment on
        // textPaint makes x the horizontal middle of each line.
        drawMultiline(canvas, instructionText, getWidth() / 2, navBackgroundHeightPx, textPaint);

        canvas.save();
        // Rotating about the arrow's center turns the shared drawable around in place. restore
        // keeps the right arrow and later drawing unrotated.
        canvas.rotate(180, leftArrowCenter.x, leftArrowCenter.y);
        leftArrowDrawable.draw(canvas);
        canvas.restore();

        canvas.drawText(rightText, rightPoint.x, rightPoint.y, rightTextPaint);
        rightArrowDrawable.draw(canvas);
    }

}
