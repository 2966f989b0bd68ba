/*
 * Glide transformation that first fills a rounded rectangle with the border colour. It then draws
 * the source, scaled into that frame shrunk by the border width, through a rounded clip. The
 * result keeps the source's size, not the requested output size. The dp values become pixels once,
 * in the constructor, and those pixel values feed the disk cache key, equals and hashCode, so
 * Glide can reuse cached results.
 */
package com.prinorix.ui.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Frames a bitmap with a solid border. The frame sits the margin inside the bitmap's edges, with
 * the given corner radius; the image fills the inside of the frame and the margin stays
 * transparent. Radius, margin and border width are in dp.
 */
public class BorderTransformation extends BitmapTransformation {

    private static final String ID = BorderTransformation.class.getName();

    private final int radius;
    private final int margin;
    private final int color;
    private final int borderWidth;

    public BorderTransformation(Context context, int radius, int margin, int color, int borderWidth) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Rounded to whole pixels. For example, 4 dp at density 2.625 gives 10.5, which becomes
        // 11.
        this.radius = Math.round(radius * density);
        this.margin = Math.round(margin * density);
        this.color = color;
        this.borderWidth = Math.round(borderWidth * density);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        final int width = toTransform.getWidth();
        final int height = toTransform.getHeight();
        // Uses get rather than getDirty, so the bitmap comes back erased to transparent, which
        // keeps the margin and corners clear.
        final Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        final Canvas canvas = new Canvas(result);

        final RectF frame = new RectF(margin, margin, width - margin, height - margin);
        final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(color);
        canvas.drawRoundRect(frame, radius, radius, borderPaint);

        final RectF inner = new RectF(frame);
        inner.inset(borderWidth, borderWidth);
        // The radius shrinks by the border width so that the border keeps an even thickness around
        // the corners. For example, a radius of 12 px and a border of 4 px give 8 px, and a border
        // wider than the radius gives square inner corners.
        final float innerRadius = Math.max(0, radius - borderWidth);
        final Path clip = new Path();
        clip.addRoundRect(inner, innerRadius, innerRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // A null source rect takes the whole bitmap and stretches it to the inner rect, without
        // keeping its aspect ratio.
        canvas.drawBitmap(toTransform, null, inner, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
        // Detaches the canvas from the result before the result is returned.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + "," + margin + "," + color + "," + borderWidth).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BorderTransformation)) return false;
        final BorderTransformation other = (BorderTransformation) o;
        return radius == other.radius && margin == other.margin && color == other.color
                && borderWidth == other.borderWidth;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + 31 * (radius + 31 * (margin + 31 * (color + 31 * borderWidth)));
    }
}
