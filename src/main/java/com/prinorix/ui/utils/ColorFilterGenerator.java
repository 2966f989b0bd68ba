/*
 * Builds one ColorMatrix from three steps and wraps it in a ColorMatrixColorFilter: hue rotation,
 * then saturation, then a brightness offset. postConcat applies each matrix after the earlier
 * ones, so the order matters. Because brightness is added last, grey made by zero saturation is
 * still lifted by the offset.
 */
package com.prinorix.ui.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds colour filters that shift hue, saturation and brightness, as used to tint the animated
 * backgrounds per section.
 */
public final class ColorFilterGenerator {

    // Luminance weights of the hue rotation, as in the SVG hueRotate colour matrix.
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    private ColorFilterGenerator() {}

    /**
     * @param hue        rotation in degrees; 0 keeps the hue
     * @param saturation factor; 1 keeps the colours, 0 makes them grey, above 1 strengthens them
     * @param brightness offset from -1 (black) to 1 (white); 0 keeps the brightness
     */
    public static ColorFilter adjustColor(float hue, float saturation, float brightness) {
        final ColorMatrix matrix = new ColorMatrix();
        matrix.postConcat(hueMatrix(hue));

        final ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturation);
        matrix.postConcat(saturationMatrix);

        // The offset is in channel units. For example, brightness 0.2 adds 51 to each of red,
        // green and blue, and the filter clamps results to 255. Alpha is untouched.
        final float offset = brightness * 255f;
        matrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0}));

        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * At 0 degrees, cos is 1 and sin is 0, so each row reduces to the identity. For example, the
     * first row gives LUM_R + (1 - LUM_R) = 1, then 0 and 0.
     */
    private static ColorMatrix hueMatrix(float degrees) {
        final double radians = Math.toRadians(degrees);
        final float cos = (float) Math.cos(radians);
        final float sin = (float) Math.sin(radians);
        return new ColorMatrix(new float[]{
                LUM_R + cos * (1 - LUM_R) + sin * -LUM_R, LUM_G + cos * -LUM_G + sin * -LUM_G, LUM_B + cos * -LUM_B + sin * (1 - LUM_B), 0, 0,
                LUM_R + cos * -LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f, LUM_B + cos * -LUM_B + sin * -0.283f, 0, 0,
                LUM_R + cos * -LUM_R + sin * -(1 - LUM_R), LUM_G + cos * -LUM_G + sin * LUM_G, LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
                0, 0, 0, 1, 0});
    }
}
