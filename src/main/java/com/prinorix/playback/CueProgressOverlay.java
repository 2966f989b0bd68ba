/*
 * Draws a thin vertical stroke across the full view height for every stored position, so cue
 * points can be marked over a progress strip. Positions are collected through addPercentPosition
 * and painted in onDraw on each redraw.
 */
package com.prinorix.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CueProgressOverlay extends View {
    private Paint markerPaint;
    /**
     * Each value is a fraction of the view width, not a 0–100 percentage. Duplicates are kept and
     * drawn on top of each other.
     */
    private List<Float> percentPositions;

    public CueProgressOverlay(Context context) {
        super(context);

        init();
    }

    public CueProgressOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CueProgressOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public CueProgressOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        percentPositions = new ArrayList<>();
        markerPaint = new Paint();
        markerPaint.setColor(0x88000000);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(Utils.convertDpToPixels(2));
    }

    /**
     * Appending does not request a redraw; the new marker appears the next time the view draws.
     */
    public void addPercentPosition(float percent) {
        percentPositions.add(percent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Float percentPosition : percentPositions) {
            // For example, 0.25 on an 800px-wide view gives x = 200; the cast truncates toward
            // zero.
            int markerX = (int) (getWidth() * percentPosition);

            canvas.drawLine(markerX, 0, markerX, getHeight(), markerPaint);
        }
    }
}
