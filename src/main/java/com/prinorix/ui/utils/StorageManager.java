/*
 * Static helpers for choosing cache directories and reading storage sizes. Cache lookups prefer
 * external storage when it is mounted. They fall back to the internal cache dir when a directory
 * cannot be found or created. The size helpers read a path through StatFs and return 0 (or -1 for
 * file size) instead of throwing.
 */
package com.prinorix.ui.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;

import com.prinorix.app.App;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * StorageManager class serves to handle cache directories and storage sizes
 */
public class StorageManager {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private StorageManager() {
    }

    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String TAG = "StorageManager";
    public static final String VIDEO_TEMP_DIR_NAME = "videotemp";
    public static final String VIDEO_DIR_NAME = "video";
    public static final String VIDEO_RENDITION_DIR_NAME = "video_rendition";

    /**
     * Falls back to the base cache dir when the subfolder cannot be made. For example, "videotemp"
     * gives <cache>/videotemp, or <cache> if that fails.
     */
    public static File getIndividualCacheDirectory(@NonNull String dir) {
        File baseDir = getCacheDirectory();
        final File innerDir = new File(baseDir, dir);
        return innerDir.exists() || innerDir.mkdir() ? innerDir : baseDir;
    }

    public static File getCacheDirectory() {
        File appCacheDir = null;
        // External cache is tried only when storage is mounted. A null result falls through to the
        // internal cache.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            appCacheDir = getExternalCacheDir();
        }
        if (appCacheDir == null) {
            appCacheDir = App.getInstance().getCacheDir();
        }
        return appCacheDir;
    }

    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = null;
        // Unlike getCacheDirectory, this places the folder at the external storage root and also
        // requires the write permission.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(context)) {
            appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDir);
        }
        if (appCacheDir == null || (!appCacheDir.exists() && !appCacheDir.mkdirs())) {
            appCacheDir = context.getCacheDir();
        }
        return appCacheDir;
    }

    private static boolean hasExternalStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    private static File getExternalCacheDir() {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File cacheDir = new File(new File(dataDir, App.getInstance().getPackageName()), "cache");
        if (!cacheDir.exists()) {
            try {
                // A .nomedia marker in the data folder is attempted before the cache folder is
                // made, and its failure is only logged.
                new File(dataDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Timber.w("Can't create \".nomedia\" file in application external cache directory %s", e.getMessage());
            }
            if (!cacheDir.mkdirs()) {
                Timber.w("Unable to create external cache directory");
                // Null tells getCacheDirectory to use the internal cache.
                return null;
            }
        }
        return cacheDir;
    }

    /**
     * @param s dir to check
     * @return total memory of dir
     */
    public static long totalMemory(String s) {
        long sum = 0;
        try {
            StatFs stat = new StatFs(s);
            // Before API 18 the int getters are widened to long before multiplying. For example,
            // 3,000,000 blocks of 4096 bytes is about 12.3 billion, which is past the int range.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sum = (long) stat.getBlockCount() * stat.getBlockSize();
            } else {
                sum = stat.getBlockCountLong() * stat.getBlockSizeLong();
            }
        } catch (Exception e) {
        }
        // Any StatFs failure, such as a bad path, returns 0.
        return sum;
    }

    /**
     * @param s dir to check
     * @return free memory of dir
     */
    public static long freeMemory(String s) {
        long sum = 0;
        try {
            StatFs stat = new StatFs(s);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Counts only the blocks that are available to apps.
                sum = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            } else {
                sum = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            }
        } catch (Exception e) {
        }
        return sum;
    }

    /**
     * @param s dir to check
     * @return busy memory of dir
     */
    public static long busyMemory(String s) {
        long sum = 0;
        try {
            StatFs stat = new StatFs(s);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Busy equals total minus available. For example, 1000 blocks with 400 available
                // at 4096 bytes each gives 600 × 4096 = 2,457,600.
                sum = ((long) stat.getBlockCount() * stat.getBlockSize()) - ((long) stat.getAvailableBlocks() * stat.getBlockSize());
            } else {
                sum = stat.getBlockCountLong() * stat.getBlockSizeLong() - stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            }
        } catch (Exception e) {
        }
        return sum;
    }

    /**
     * Method allow get file size
     * @param fileName - String with full file name
     * @return - file size or -1 if file doesn't exist
     */
    public static long getFileSise(String fileName) {
        // Returns -1 for a missing file or any error, since 0 can be a real size.
        long fileSize = -1;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                fileSize = file.length();
            }
        } catch (Exception ignored) {
        }
        return fileSize;
    }
}
