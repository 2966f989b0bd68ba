/*
 * Prepares an image for upload by decoding a downsampled copy, applying one matrix for shrinking
 * and rotation, and compressing the result to the cache directory. A decode or write failure falls
 * back to the untouched original, so callers always get a file. The bitmaps made here are recycled
 * before returning.
 */
package com.prinorix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.prinorix.app.Common;
import com.prinorix.entity.gallery.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

public final class BitmapUtils {

    private static final int JPEG_QUALITY = 90;

    private BitmapUtils() {}

    /**
     * Writes an upload copy of an image to the cache directory under fileName: turned upright by
     * the item's orientation and scaled down to at most
     * {@link Common#CREATE_CONTENT_IMAGE_MAX_PIXEL_WIDTH} pixels wide. PNG names stay PNG, the rest
     * become JPEG. If the image cannot be read or written, the original file is returned.
     */
    public static File prepareImageFile(Context context, MediaItem item, String fileName) {
        final String path = item.getFileUri();
        final File original = new File(path);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth without loading pixels; for an unreadable file it is
        // -1, so the loop below is skipped and the real decode returns null.
        BitmapFactory.decodeFile(path, options);
        // Decoding at a power-of-two sample size keeps memory low without going under the limit.
        int sampleSize = 1;
        // The sample size doubles while the halved width stays at or above the limit; with a limit
        // of 1000, a 4000 px wide image gets 4 and decodes at 1000 px.
        while (options.outWidth / (sampleSize * 2) >= Common.CREATE_CONTENT_IMAGE_MAX_PIXEL_WIDTH) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        final Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            Timber.w("could not decode %s, uploading it as it is", path);
            return original;
        }

        final Matrix matrix = new Matrix();
        if (decoded.getWidth() > Common.CREATE_CONTENT_IMAGE_MAX_PIXEL_WIDTH) {
            final float scale = (float) Common.CREATE_CONTENT_IMAGE_MAX_PIXEL_WIDTH / decoded.getWidth();
            // Sample sizes only come in powers of two, so an exact scale is still needed; e.g.
            // 1500 px decoded against a limit of 1000 scales by 2/3.
            matrix.postScale(scale, scale);
        }
        if (item.getOrientation() != 0) {
            matrix.postRotate(item.getOrientation());
        }
        // An identity matrix means no resize and no rotation, so the decoded bitmap is compressed
        // as it is and no copy is made.
        final Bitmap prepared = matrix.isIdentity() ? decoded
                : Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);

        final boolean png = fileName.toLowerCase().endsWith(".png");
        final File file = new File(context.getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality setting only affects JPEG; PNG output is lossless.
            prepared.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            return file;
        } catch (IOException e) {
            Timber.e(e);
            return original;
        } finally {
            // When no copy was made both names refer to one bitmap, so it is recycled only once.
            if (prepared != decoded) {
                prepared.recycle();
            }
            decoded.recycle();
        }
    }
}
