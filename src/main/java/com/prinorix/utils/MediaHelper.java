/*
 * Reads the device's video and image entries from MediaStore, newest modified first, and resolves
 * each item's thumbnail file path, generating a thumbnail when none is recorded yet. Each query
 * runs on this instance's pool of four worker threads. Its result is posted back through a
 * main-looper Handler, so every callback except the null-context shortcut runs on the main thread.
 * Two static helpers return rotated or mirrored copies of a Bitmap and recycle the input on
 * success.
 */
package com.prinorix.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.prinorix.entity.gallery.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class MediaHelper {

    /**
     * Four fixed worker threads, so up to four queries can run at once and their callbacks may
     * arrive in a different order than the calls were made.
     */
    private ExecutorService service;
    /**
     * Bound to the main looper; every result computed on the pool reaches its listener through
     * this handler.
     */
    private Handler handler;

    public MediaHelper() {
        this.service = Executors.newFixedThreadPool(4);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public interface OnMediaListLoadingResponse {
        void onMediaLoaded(List<MediaItem> mediaItems);
    }

    public interface OnThumbnailLoadingResponse {
        void onThumnaiLoaded(String filePath);
    }

    /**
     * Builds one MediaItem per row with its MediaStore id, file path, width and height, ordered by
     * DATE_MODIFIED descending, and delivers the whole list in a single callback.
     */
    public void getAllVideo(Context context, final OnMediaListLoadingResponse response) {
        // With no context nothing is queued, and the empty list is delivered synchronously on the
        // calling thread rather than through the handler.
        if(context == null) {
            response.onMediaLoaded(Collections.emptyList());
            return;
        }
        service.submit(() -> {
            Timber.d("Thread: %s", Thread.currentThread().getName());
            List<MediaItem> media = new ArrayList<>();
            final String[] VIDEO_THUMB_COLS = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_THUMB_COLS,
                    null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            // A null cursor or one with no rows skips the loop, and the listener still receives an
            // empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaItem video = new MediaItem(true);
                    video.setContentProviderId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
                    video.setFileUri(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                    video.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)));
                    video.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)));
                    media.add(video);
                } while (cursor.moveToNext());
                cursor.close();
            }
            // Posting hands the list built on the worker thread over to the main thread; from here
            // on only the listener uses it.
            handler.post(() -> {
                response.onMediaLoaded(media);
            });
        });
    }

    /**
     * Same flow as getAllVideo, but over the images table and with the ORIENTATION column copied
     * into each item.
     */
    public void getAllImages(Context context, final OnMediaListLoadingResponse response) {
        if(context == null) {
            response.onMediaLoaded(Collections.emptyList());
            return;
        }
        service.submit(() -> {
            Timber.d("Thread: %s", Thread.currentThread().getName());
            List<MediaItem> media = new ArrayList<>();
            final String[] IMG_THUMB_COLS = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMG_THUMB_COLS,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaItem image = new MediaItem(false);
                    image.setFileUri(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                    image.setContentProviderId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
                    image.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)));
                    image.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)));
                    // MediaStore stores this column as rotation in degrees, such as 0, 90, 180 or
                    // 270, not as an EXIF orientation code.
                    image.setOrientation(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)));
                    media.add(image);
                } while (cursor.moveToNext());
                cursor.close();
            }
            handler.post(() -> {
                response.onMediaLoaded(media);
            });
        });
    }

    /**
     * Looks up the stored thumbnail path for the video with this MediaStore id. If none is found,
     * it has MediaStore build the thumbnail and looks again, so the first call for an item can
     * take noticeably longer.
     */
    public void getVideoThumbnailPath(Context context, long id, @Nullable final OnThumbnailLoadingResponse response) {
        service.submit(() -> {
            Timber.d("Thread: %s", Thread.currentThread().getName());
            String path = queryVideoThumbnail(context, id);
            // A null result and an empty path both count as missing and trigger generation.
            if(TextUtils.isEmpty(path)) {
                // The returned Bitmap is discarded; the call only makes MediaStore create the
                // thumbnail so the second query can find it, and the path can still come back
                // null.
                createVideoThumbnail(context, id);
                path = queryVideoThumbnail(context, id);
            }
            // With a null listener the lookup and generation still run, so passing null only
            // prepares the thumbnail.
            if(response != null) {
                // path is reassigned above, so the lambda needs this effectively final copy to
                // capture.
                String finalPath = path;
                handler.post(() -> {
                    response.onThumnaiLoaded(finalPath);
                });
            }
        });
    }

    /**
     * Image counterpart of getVideoThumbnailPath, built on the MINI_KIND image thumbnail lookup.
     */
    public void getImageThumbnailPath(Context context, long id, @Nullable final OnThumbnailLoadingResponse response) {
        service.submit(() -> {
            String path = queryImageThumbnail(context, id);
            if(TextUtils.isEmpty(path)) {
                createImageThumbnail(context, id);
                path = queryImageThumbnail(context, id);
            }
            if(response != null) {
                String finalPath = path;
                handler.post(() -> {
                    response.onThumnaiLoaded(finalPath);
                });
            }
        });
    }

    /**
     * Returns the DATA path of the MINI_KIND thumbnail for the image id, or null when MediaStore
     * returns no row for it.
     */
    private String queryImageThumbnail(Context context, long id) {
        String filePath = null;
        final String[] IMG_THUMB_COLS = {MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, IMG_THUMB_COLS);
        if (cursor != null && cursor.moveToFirst()) {
            filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            cursor.close();
        }
        return filePath;
    }

    private String queryVideoThumbnail(Context context, long id) {
        String filePath = null;
        final String[] VIDEO_THUMB_COLS = {MediaStore.Images.Thumbnails.DATA};
        // The id is bound as a selection argument against VIDEO_ID, and only the first matching
        // row is read.
        Cursor videoThumbnailCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, VIDEO_THUMB_COLS, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(id)}, null);
        if (videoThumbnailCursor != null && videoThumbnailCursor.moveToFirst()) {
            filePath = videoThumbnailCursor.getString(videoThumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            videoThumbnailCursor.close();
        }
        return filePath;
    }

    /**
     * Both create helpers block until MediaStore has produced a MINI_KIND thumbnail for the id; in
     * this class they are only called from tasks on the pool.
     */
    private static Bitmap createImageThumbnail(Context context, long id) {
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    private static Bitmap createVideoThumbnail(Context context, long id) {
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    /**
     * On success bm is recycled unless it is itself returned, so callers must switch to the returned bitmap. On
     * OutOfMemoryError the result is null and bm is left as it was.
     */
    public static Bitmap rotateBitmapDegree(Bitmap bm, int degree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        Bitmap returnBm = null;
        try {
            // createBitmap can hand back bm itself, and recycling it in that case would invalidate
            // the result, so recycling happens only when a new bitmap came back.
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            if (returnBm != bm) {
                bm.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return returnBm;
    }

    /**
     * Maps an EXIF orientation code to a transform. NORMAL or any unrecognised code returns the
     * input untouched. Otherwise the input is recycled on success, or null is returned on
     * OutOfMemoryError with the input left intact.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // A turn of -90 degrees is the same as 270 degrees.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A half turn followed by a horizontal mirror equals a vertical flip: a point at
                // (x, y) goes to (-x, -y) and then to (x, -y).
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // A quarter turn then a horizontal mirror sends (x, y) to (-y, x) and then to (y,
                // x), a reflection across the main diagonal.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // The reverse quarter turn plus mirror sends (x, y) to (-y, -x), a reflection
                // across the anti-diagonal.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default: return bitmap;
        }
        try {
            // With filtering on, the output bounds follow the transform, so a 90-degree case turns
            // a 400x300 source into a 300x400 result.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return bmRotated;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }
}
