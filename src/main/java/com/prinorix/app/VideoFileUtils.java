/*
 * Builds paths for video and thumbnail files on external storage, creating their directories when
 * missing. Saved videos go in StoredVideos. Part, trim, full and thumbnail files go in a .parts
 * subfolder of StoredVideos, or of sAppDir when set. Names come from the current time in
 * milliseconds, so two calls in the same millisecond give the same path. Also offers file delete
 * and copy helpers.
 */
package com.prinorix.app;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class VideoFileUtils {
    private static final String VIDEO_DIR = "StoredVideos";
    private static final String PARTS_DIR = ".parts";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final String THUMB_EXTENSION = ".png";
    
    /**
     * When null, the .parts folder sits under the StoredVideos directory; when set, this path is
     * its base instead.
     */
    static String sAppDir;

    public static String createThumbnailPath() {
        return getAppDir() + File.separator + System.currentTimeMillis() + THUMB_EXTENSION;
    }
    public static String createVideoPartPath() {
        return getAppDir() + File.separator + System.currentTimeMillis() + VIDEO_EXTENSION;
    }
    public static String createTrimVideoPath() {
        return getAppDir() + File.separator + System.currentTimeMillis() + VIDEO_EXTENSION;
    }

    public static String getVideoDir() {
        String appDir = getExternalStoragePath() + File.separator + VIDEO_DIR;
        File dir = new File(appDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return appDir;
    }
    public static String createFullVideoPath() {
        return getAppDir() + File.separator + System.currentTimeMillis() + VIDEO_EXTENSION;
    }
    public static String createSaveVideoPath() {
        return getVideoDir() + File.separator + System.currentTimeMillis() + VIDEO_EXTENSION;
    }
    /**
     * A null or empty name falls back to a timestamp name. A given name is used as is, with .mp4
     * appended.
     */
    public static String createSaveVideoPath(String videoName) {
        if (!TextUtils.isEmpty(videoName)) {
            return getVideoDir() + File.separator + videoName + VIDEO_EXTENSION;
        } else {
            return createSaveVideoPath();
        }
    }
    private static String getAppDir() {
        String appDir;
        if (sAppDir == null){
            appDir = getVideoDir() + File.separator + PARTS_DIR;
        } else {
            appDir = sAppDir + File.separator + PARTS_DIR;
        }
        File dir = new File(appDir);
        if (!dir.exists()){
            dir.mkdirs();
        }
        return appDir;
    }

    private static String getExternalStoragePath() {
        String state;
        state = Environment.getExternalStorageState();
        // Only the read-only state throws; any other state still returns the storage directory
        // path.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            throw new IllegalStateException("External storage not available");
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Failures return false instead of throwing. A missing file makes delete return false, and a
     * null path throws inside the try and is caught.
     */
    public static boolean deleteFile(String path){
        try {
            File file = new File(path);
            return file.delete();
        } catch (Exception e){
            Timber.e("Error at deleting file %s, %s", path, e.getMessage());
            return false;
        }

    }

    /**
     * Copies in 4096-byte chunks, and try-with-resources closes both streams even when a read or
     * write throws. The destination is truncated before writing. The method returns true or
     * propagates IOException.
     */
    public static boolean copy(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        return true;
    }


}
