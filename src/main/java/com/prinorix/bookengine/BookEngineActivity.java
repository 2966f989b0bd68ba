/*
 * Hosts a Cocos2d-x book reader. Callers start it with an Intent that carries the book id, assets
 * path and version, and optionally a name and splash path; onCreate reads these along with volume
 * and narration settings. The native launch waits until the window has focus and there is enough
 * free space, and runs once per activity instance. init lays a translucent bar with a close button
 * and two labels over the engine's frame. Static methods such as updateHeader, setTitleBarHidden
 * and close find the current activity through getContext and post their work to the UI or GL
 * thread.
 */
package com.prinorix.bookengine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BookEngineActivity extends Cocos2dxActivity implements View.OnClickListener {
    public static final String PARAM_ID = "param_id";
    public static final String PARAM_BOOK_NAME = "param_book_name";
    public static final String PARAM_ASSETS_PATH = "param_assets_path";
    public static final String PARAM_ASSETS_VERSION = "param_assets_version";
    public static final String PARAM_SPLASH_PATH = "param_splash_path";
    public static final String PARAM_GLOBAL_EFFECTS_VOLUME = "param_global_effects_volume";
    public static final String PARAM_BACKGROUND_MUSIC_VOLUME = "param_background_music_volume";
    public static final String PARAM_NARRATION_ENABLED = "param_narration_enabled";

    /**
     * 20 × 1024 × 1024 bytes, i.e. 20 MiB of free internal storage required before launching a
     * book that is not yet downloaded.
     */
    public static final long MIN_MEMORY_SIZE = 20971520;

    /**
     * Set once the launch has been posted to the GL thread. It keeps loadBook from launching a
     * second time and makes Back close the book instead of reaching the superclass.
     */
    private boolean isBookLoaded = false;

    /**
     * Mirrors the latest onWindowFocusChanged value; loadBook does nothing while it is false.
     */
    boolean hasFocus = false;

    protected String bookId;
    protected String bookName;
    protected String bookAssetsPath;
    protected String bookAssetsVersion;
    protected String splashPath;
    protected float globalEffectsVolume;
    protected float backgroundMusicVolume;
    protected boolean narrationEnabled;

    private FrameLayout navBar;
    private TextView mMiddleText;
    private TextView mRightText;

    /**
     * Leaves out the name and splash path extras, so onCreate reads both of them as null.
     */
    public static void startActivity(Context context, String id, String path, String assetsVersion) {
        Intent intent = new Intent(context, BookEngineActivity.class)
                .putExtra(PARAM_ID, id)
                .putExtra(PARAM_ASSETS_PATH, path)
                .putExtra(PARAM_ASSETS_VERSION, assetsVersion);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, String id, String path, String assetsVersion, String name, String splashPath) {
        Intent intent = new Intent(context, BookEngineActivity.class)
                .putExtra(PARAM_ID, id)
                .putExtra(PARAM_ASSETS_PATH, path)
                .putExtra(PARAM_ASSETS_VERSION, assetsVersion)
                .putExtra(PARAM_BOOK_NAME, name)
                .putExtra(PARAM_SPLASH_PATH, splashPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bookId = getIntent().getStringExtra(PARAM_ID);
        bookName = getIntent().getStringExtra(PARAM_BOOK_NAME);
        bookAssetsPath = getIntent().getStringExtra(PARAM_ASSETS_PATH);
        bookAssetsVersion = getIntent().getStringExtra(PARAM_ASSETS_VERSION);
        splashPath = getIntent().getStringExtra(PARAM_SPLASH_PATH);
        // Neither startActivity helper sets the volume or narration extras, so these defaults
        // apply (full volume, narration on) unless a caller puts them on its own Intent.
        globalEffectsVolume = getIntent().getFloatExtra(PARAM_GLOBAL_EFFECTS_VOLUME, 1.0f);
        backgroundMusicVolume = getIntent().getFloatExtra(PARAM_BACKGROUND_MUSIC_VOLUME, 1.0f);
        narrationEnabled = getIntent().getBooleanExtra(PARAM_NARRATION_ENABLED, true);

        // A failure to create the books directory is only logged, and onCreate carries on
        // regardless.
        File folder = new File(getFilesDir(), "books");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (success) {
            Log.d("TAG", "Folder exists: " + folder.getAbsolutePath());
        } else {
            Log.e("TAG", "Can't create folder");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadBook is also called from onWindowFocusChanged. The launch happens on the first of
        // these calls that finds the window focused and the book not yet loaded.
        loadBook();
    }

    /**
     * Builds a black bar at about 50% alpha (0x7F of 0xFF), 44dp tall and spanning the top. It
     * holds an X close button 18dp from the start edge, a centred label, and a label 18dp from the
     * end edge. The bar starts INVISIBLE and only shows after setTitleBarHidden(false).
     */
    @Override
    public void init() {
        super.init();
        Resources r = getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        navBar = new FrameLayout(this);
        navBar.setBackgroundColor(Color.parseColor("#7F000000"));
        TextView btnClose = new TextView(this);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        btnClose.setTextColor(Color.WHITE);
        btnClose.setText("X");
        // A click routes through onClick to the static close().
        btnClose.setOnClickListener(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 18dp to pixels for this screen; at a density of 2.0, for example, the margin
        // becomes 36px.
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                18, dm);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        navBar.addView(btnClose, params);

        mMiddleText = new TextView(this);
        mMiddleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mMiddleText.setTextColor(Color.WHITE);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        navBar.addView(mMiddleText, params);

        mRightText = new TextView(this);
        mRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mRightText.setTextColor(Color.WHITE);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                18, dm);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        navBar.addView(mRightText, params);

        FrameLayout.LayoutParams navbarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        44, dm)
        );
        navbarParams.gravity = Gravity.TOP;
        navBar.setVisibility(View.INVISIBLE);
        mFrameLayout.addView(navBar, navbarParams);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes the book only after it has been launched. In that case the close runs once,
        // on key up, and the event is consumed; otherwise it is passed to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (isBookLoaded) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    close();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        close();
    }

    /**
     * Resolves the activity through getContext and copies both strings, then posts the label
     * updates so the views are only touched on the UI thread. left goes to the centred label and
     * right to the end-aligned one. A null argument throws at new String before anything is
     * posted.
     */
    public static void updateHeader(String left, String right) {
        final String sLeft = new String(left);
        final String sRight = new String(right);
        final BookEngineActivity activity = (BookEngineActivity)(getContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.mMiddleText.setText(sLeft);
                activity.mRightText.setText(sRight);
            }
        });
    }

    /**
     * true makes the bar INVISIBLE, so it keeps its layout space; false shows it. Either change is
     * applied on the UI thread.
     */
    public static void setTitleBarHidden(boolean hidden) {
        final boolean isHidden = hidden;
        final BookEngineActivity activity = (BookEngineActivity)(getContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.navBar.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Copies the file at path into a new file in the public Pictures directory, then asks the
     * media scanner on the UI thread to index the copy. The copy itself runs on the calling
     * thread. An IOException from creating or copying the file is logged, and no broadcast is
     * sent.
     */
    public static void saveImage(String path) {
        final BookEngineActivity activity = (BookEngineActivity)(getContext());
        try {
            final File newFile = createImageFile();

            File file = new File(path);
            copy(file, newFile);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(newFile));
                    activity.sendBroadcast(mediaScanIntent);
                }
            });
        } catch(IOException e) {
            Log.e("TAG", "Error saving screenshot", e);
        }
    }

    private static File createImageFile() throws IOException {
        // The prefix is JPEG_ followed by the local date and time to the second. createTempFile
        // appends a random part and the .png suffix, so two saves in the same second still get
        // distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  // prefix
                ".png",         // suffix
                storageDir      // directory
        );
        return image;
    }

    /**
     * Streams src into dst in 1024-byte chunks, creating or truncating dst. read returns -1 at end
     * of file, which ends the loop. Both streams are closed in finally, whether the copy succeeds
     * or throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Runs in two hops: closeBook runs on the GL thread, and only after it returns are the labels
     * cleared and the activity finished on the UI thread. This order means finish never runs
     * before closeBook has returned.
     */
    public static void close() {
        final BookEngineActivity activity = (BookEngineActivity)(getContext());
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                activity.closeBook();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.mMiddleText.setText(null);
                        activity.mRightText.setText(null);
                        activity.finish();
                    }
                });
            }
        });
    }

    /**
     * Called from loadBook on the GL thread with the settings read in onCreate. The last flag
     * reports whether the device has an accelerometer.
     */
    public native void launchBookWithID(String id, String name, String absolutePath, String assetsVersion, String splashPath, float globalEffectsVolume, float backgroundMusicVolume, boolean narrationEnabled, boolean hasAccelerometer);

    public native void closeBook();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can arrive after onResume, so storing the value and retrying loadBook is what
        // starts the launch in that case.
        this.hasFocus = hasFocus;
        loadBook();
    }

    public void loadBook() {
        // If the book is not downloaded and free space is below MIN_MEMORY_SIZE, deleteAllBooks is
        // called and space is measured again. If it is still short, the message hook runs and
        // isBookLoaded stays false, so a later resume or focus change retries. Example: with 15
        // MiB free and the book not downloaded, the deletion runs; if the space then reaches 25
        // MiB, the launch goes ahead.
        if (hasFocus && !isBookLoaded) {
            if (!BookManager.getInstance().isBookDownloaded(bookId) && getAvailableInternalMemorySize() < MIN_MEMORY_SIZE) {
                BookManager.getInstance().deleteAllBooks();
                if (getAvailableInternalMemorySize() < MIN_MEMORY_SIZE) {
                    showNotEnoughMemoryMessage();
                    return;
                }
            }
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    FlurryAgent.logEvent("Launch Book");
                    launchBookWithID(bookId,
                        bookName,
                        bookAssetsPath,
                        bookAssetsVersion,
                        splashPath,
                        globalEffectsVolume,
                        backgroundMusicVolume,
                        narrationEnabled,
                        getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
                }
            });
            // Set as soon as the launch is posted, before the GL thread runs it, so a Back press
            // in that gap is already consumed and closes the book.
            isBookLoaded = true;
        }
    }

    /**
     * Free bytes on the data partition, computed as available blocks × block size. Both values are
     * widened to long before the multiply. Example: 5,000 blocks of 4,096 bytes give 20,480,000
     * bytes, just under MIN_MEMORY_SIZE.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long size = availableBlocks * blockSize;
        Log.d("MMR", "Free space: " + size);
        return size;
    }

    /**
     * Empty here, so by default a launch that lacks space simply does not happen; subclasses can
     * override the hook to tell the user.
     */
    protected void showNotEnoughMemoryMessage() {

    }
}
