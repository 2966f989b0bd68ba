// Small working replacement for the Android Image Cropper's activity: asks the system for an
// image, cuts the largest centred piece of the asked aspect ratio (an oval inside it for the oval
// shape), scales it down to fit the asked size and returns the file it wrote.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    /**
     * Fixed at 90 here; the real builder lets the caller set the quality.
     */
    private static final int OUTPUT_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Only the system document picker is offered; the real cropper's chooser also offers
            // the camera.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                finishWithError(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            File output = crop(data.getData());
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(output)));
            finish();
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }

    private File crop(Uri source) throws IOException {
        Intent request = getIntent();
        CropImageView.CropShape shape = (CropImageView.CropShape) request.getSerializableExtra(CropImage.EXTRA_CROP_SHAPE);
        int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
        int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);
        int requestedWidth = request.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = request.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        String formatName = request.getStringExtra(CropImage.EXTRA_COMPRESS_FORMAT);
        Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName)
                : Bitmap.CompressFormat.JPEG;

        // EXIF orientation is not applied, unlike the real cropper, so a rotated photo is cut as
        // it is stored.
        Bitmap image = decode(source, requestedWidth, requestedHeight);

        // The largest centred rectangle of the asked aspect ratio; the whole image without one.
        int cropWidth = image.getWidth();
        int cropHeight = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) cropWidth * aspectY > (long) cropHeight * aspectX) {
                cropWidth = (int) ((long) cropHeight * aspectX / aspectY);
            } else {
                cropHeight = (int) ((long) cropWidth * aspectY / aspectX);
            }
        }
        int left = (image.getWidth() - cropWidth) / 2;
        int top = (image.getHeight() - cropHeight) / 2;
        Rect sourceRect = new Rect(left, top, left + cropWidth, top + cropHeight);

        // Scaled down, never up, to fit inside the asked size.
        float scale = 1f;
        if (requestedWidth > 0 && requestedHeight > 0) {
            scale = Math.min(1f, Math.min((float) requestedWidth / cropWidth, (float) requestedHeight / cropHeight));
        }
        int outWidth = Math.max(1, Math.round(cropWidth * scale));
        int outHeight = Math.max(1, Math.round(cropHeight * scale));

        Bitmap cropped = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        if (shape == CropImageView.CropShape.OVAL) {
            Path oval = new Path();
            oval.addOval(new RectF(0, 0, outWidth, outHeight), Path.Direction.CW);
            canvas.clipPath(oval);
        }
        canvas.drawBitmap(image, sourceRect, new Rect(0, 0, outWidth, outHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        image.recycle();

        String extension = format == Bitmap.CompressFormat.JPEG ? "jpg" : format == Bitmap.CompressFormat.PNG ? "png" : "webp";
        File output = File.createTempFile("cropped", "." + extension, getCacheDir());
        try (OutputStream out = new FileOutputStream(output)) {
            cropped.compress(format, OUTPUT_QUALITY, out);
        }
        cropped.recycle();
        return output;
    }

    // Decodes at the smallest power-of-two reduction that still covers the asked size.
    private Bitmap decode(Uri source, int requestedWidth, int requestedHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (requestedWidth > 0 && requestedHeight > 0) {
            while (bounds.outWidth / (options.inSampleSize * 2) >= requestedWidth
                    && bounds.outHeight / (options.inSampleSize * 2) >= requestedHeight) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(in, null, options);
        }
        if (image == null) {
            throw new IOException("Not an image: " + source);
        }
        return image;
    }
}
