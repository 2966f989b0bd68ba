/*
 * Captures screen traits once, at construction, from a Context: the size bucket from the screen
 * layout configuration, the density dpi and its bucket name, a fixed maximum resolution, and two
 * filter floats from dimension resources. The getters return these stored values, and
 * getThumbnailSize combines the stored density and size bucket to pick one of three thumbnail edge
 * lengths. Nothing is recomputed afterwards, so a new instance is needed to reflect a changed
 * configuration.
 */
package com.prinorix.device;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.prinorix.R;

import timber.log.Timber;

public class DeviceInfo {

    private static final String DEVICE_SIZE_XLARGE = "xlarge";
    private static final int THUMBNAIL_LARGE = 480;
    private static final int THUMBNAIL_NORMAL = 240;
    private static final int THUMBNAIL_SMALL = 114;

    /**
     * Raw densityDpi, kept beside the bucket name because getThumbnailSize compares it numerically
     * against DisplayMetrics thresholds.
     */
    private int deviceDensity;
    private final String deviceSize;
    private String deviceDensityName;
    private final int maxResolutionSupported;
    /**
     * Defaults that calculatePixelParameters overwrites from R.dimen.filter_pixel_size and
     * R.dimen.filter_fractional_width during construction.
     */
    private float pixelSize = 30;
    private float fractionalWidthOfPixel = (float) 0.02;

    public DeviceInfo(Context context) {
        deviceSize = calculateDeviceSize(context);
        calculateDensity(context);
        maxResolutionSupported = calculateMaxResolution(context);
        calculatePixelParameters(context);
    }

    private void calculatePixelParameters(Context context) {
        // One TypedValue is reused for both lookups; getValue with resolveRefs true follows
        // resource references, and getFloat reads the resolved data as a float.
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(R.dimen.filter_pixel_size, typedValue, true);
        pixelSize = typedValue.getFloat();

        context.getResources().getValue(R.dimen.filter_fractional_width, typedValue, true);
        fractionalWidthOfPixel = typedValue.getFloat();
    }

    public String getDeviceSize() {
        return deviceSize;
    }

    public String getDeviceDensity() {
        return deviceDensityName;
    }

    public int getMaxSupportedResolution() {
        return maxResolutionSupported;
    }

    public float getFilterPixelSize() {
        return pixelSize;
    }

    public float getFilterFractionalWidthOfPixel() {
        return fractionalWidthOfPixel;
    }

    private int calculateMaxResolution(Context context) {
        // The display size is read but the resolution is always 720
        int maxSupportedResolution = 720;
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        int width, height;
        display.getSize(size);
        width = size.x;
        height = size.y;

        return maxSupportedResolution;
    }

    /**
     * Maps the exact densityDpi to a bucket name; only the listed constants match, so any other
     * dpi such as 400 or 240 falls to the default hdpi, while 560 is grouped with xxhdpi.
     */
    private void calculateDensity(Context context) {
        deviceDensity = context.getResources().getDisplayMetrics().densityDpi;
        switch (deviceDensity) {
            case DisplayMetrics.DENSITY_XXXHIGH:
                deviceDensityName = "xxxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                deviceDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
                deviceDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                deviceDensityName = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                deviceDensityName = "hdpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                deviceDensityName = "mdpi";
                break;
            case DisplayMetrics.DENSITY_LOW:
                deviceDensityName = "ldpi";
                break;
            default:
                deviceDensityName = "hdpi";
                break;
        }
    }

    private String calculateDeviceSize(Context con) {
        // Masking screenLayout keeps only the size bits; an undefined or unknown size goes to the
        // default branch and is reported as large.
        switch (con.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Timber.tag("Device").d("Screen Size: Normal");
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Timber.tag("Device").d("Screen Size: X-Large");
                return DEVICE_SIZE_XLARGE;
            default:
                return "large";
        }
    }

    public int getThumbnailSize()
    {
        int mThumbnailSize = THUMBNAIL_NORMAL;

        // Worked cases: densityDpi 480 (XXHIGH) or above gives 480 on any screen size; 320 (XHIGH)
        // on an xlarge screen gives 480; 120 (LOW) on a screen that is not xlarge gives 114;
        // anything else, such as 320 on a normal screen or 120 on xlarge, stays at 240.
        if (deviceDensity >= DisplayMetrics.DENSITY_XXHIGH || (deviceDensity >= DisplayMetrics.DENSITY_XHIGH && DEVICE_SIZE_XLARGE.equals(deviceSize)))
        {
            mThumbnailSize = THUMBNAIL_LARGE;
        }

        else if (deviceDensity == DisplayMetrics.DENSITY_LOW && !DEVICE_SIZE_XLARGE.equals(deviceSize))
        {
            mThumbnailSize = THUMBNAIL_SMALL;
        }

        return mThumbnailSize;
    }
}
