package com.prinorix.playback;

/**
 * Constants for the size formats of the video.
 *
 */
public final class VideoSizeFormat {
    public static final int COMPACT = 0;
    public static final int FLOATING = 1;
    public static final int FULL = 2;
    public static final int FULL_PORTRAIT = 3;
    public static final int FULL_LANDSCAPE = 4;
    public static final int FULL_SCREEN = FULL;
    public static final int PORTRAIT = FULL_PORTRAIT;
    public static final int LANDSCAPE = FULL_LANDSCAPE;

    private VideoSizeFormat() {
    }

    /**
     * FULL, FULL_PORTRAIT and FULL_LANDSCAPE count as full screen; COMPACT, FLOATING and any
     * unlisted value do not.
     */
    public static boolean fullScreenMode(int format) {
        return format == FULL_LANDSCAPE || format == FULL_PORTRAIT || format == FULL;
    }

    /**
     * Check the condition for rotation with the given format.
     *
     * @param format - standard format.
     * @return false for the fixed portrait and landscape full screen formats, true otherwise
     */

    public static boolean supportRotation(int format) {
        // Only the two fixed-orientation full screen formats block rotation, so FULL and unknown
        // values allow it.
        return format != FULL_LANDSCAPE && format != FULL_PORTRAIT;
    }
}
