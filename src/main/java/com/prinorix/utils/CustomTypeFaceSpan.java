package com.prinorix.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text with a given typeface; colour and size are left to other
 * spans. A null typeface leaves the text as it is.
 */
public class CustomTypeFaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypeFaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Takes only the font's typeface.
     */
    public CustomTypeFaceSpan(FontManager.Font font) {
        this(font != null ? font.getTypeFace() : null);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
