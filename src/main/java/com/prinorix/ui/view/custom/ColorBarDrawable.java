/*
 * Paints its bounds as horizontal stripes, one per color from top to bottom, each height/n pixels
 * tall. The leftover rows go to the last color: with height 10 and three colors, the stripes cover
 * rows 0–3, 3–6 and 6–9, and row 9–10 takes the third color. Alpha and color filters are ignored.
 */
package com.prinorix.ui.view.custom;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ColorBarDrawable extends Drawable {

    private int[] themeColors;

    public ColorBarDrawable(int[] themeColors) {
        this.themeColors = themeColors;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.right - bounds.left;
        int height = bounds.bottom - bounds.top;

        Paint paint = new Paint();
        // The color array must be non-empty, since its length is used as a divisor.
        int barHeight = height / themeColors.length;
        int remainder = height % this.themeColors.length;

        for (int i = 0; i < themeColors.length; i++) {
            paint.setColor(themeColors[i]);
            canvas.drawRect(0, i * barHeight, width, (i + 1) * barHeight, paint);
        }

        // The paint still holds the last color from the loop, so the leftover rows extend the
        // final stripe.
        if (remainder > 0)
            canvas.drawRect(0, themeColors.length * barHeight, width, themeColors.length * barHeight + remainder, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }


}
