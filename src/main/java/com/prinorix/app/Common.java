/*
 * Holds app-wide constants, feature flags and mutable debug switches, plus static helpers. The
 * helpers cover device type, parental-control checks, shelf row limits, number checks and
 * width-aware string truncation. isTV returns true unconditionally, so deviceType yields "tv" and
 * isEnabledVideoRotation yields false. getMaxRows reads ConfigurationManager constants and theme
 * and App device flags.
 */
package com.prinorix.app;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.SharedPreffUtils;
import com.google.android.exoplayer2.C;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Common {

    public static final float GYRO_STEP = 10;

    public static final String PARTNER_NAME = "Android";

    public static final String APP_STRUCTURE_SINGLE = "APP_STRUCTURE_SINGLE";
    public static final String APP_STRUCTURE_TABBED = "APP_STRUCTURE_TABBED";
    public static final String APP_STRUCTURE_MENU = "APP_STRUCTURE_MENU";
    public static final String APP_STRUCTURE_TV = "APP_STRUCTURE_TV";

    public static final int CREATE_CONTENT_IMAGE_MAX_PIXEL_WIDTH = 1920;

    public static final float CELL_PACKAGE_DETAILS_MESSAGE_FONT_FACTOR = 1.25F;
    public static final float CELL_PACKAGE_DETAILS_FONT_FACTOR = 0.8F;

    public static final long REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(30);
    private static final String NON_THIN = "[^iIl1\\.,']";
    private static int MAX_ROWS = 15;

    public static final UUID DRM_TEST_LICENCE = C.WIDEVINE_UUID;
    public static final String DRM_TEST_LICENCE_URL = "https://proxy.uat.widevine.com/proxy?provider=widevine_test";
    public static final String DRM_TEST_VIDEO_URL = "https://storage.googleapis.com/wvmedia/cenc/h264/tears/tears_hd.mpd";
    public static final String DRM_TEST_NAME = "Secure HD (MP4,H264)";
    public static final String DRM_TEST_PARENT_NAME = "Widevine DASH DRM";
    public static final boolean IS_DISABLED_ALL_EXTERNAL_LINK = false;

    public static final float DEFAULT_ASPECT_RATIO = 16f / 9f;

    /**
     * Evaluated once when the class initializes: 6 on large or extra-large screens, otherwise 3.
     */
    public static final int AVATAR_SPAN_COUNT = isLandscapeOrientation() ? 6 : 3;

    public static final boolean IS_ENABLED_HIRES = false;
    public static final boolean IS_DRM_TEST_ENABLED = false;
    public static final boolean IS_DISABLED_PUSH_NOTIFICATION = false;
    public static final boolean IS_ENABLED_CONTINUOUS_LOOP = false;
    public static final boolean IS_DISABLED_CASTING = false;
    public static final boolean IS_ENABLED_AUTO_UPDATE = true;
    public static final boolean IS_ENABLED_BLUR = false;

    public static final boolean IS_VIDEO_DEBUG_ENABLED = false;
    public static final boolean IS_SMART_WATCH_ENABLED = false;

    public static final boolean DARK_NAVIGATION_BAR = true;
    public static final boolean IS_4K_DEMO = false;
    public static final boolean IS_DISABLE_UPGRADE = false;

    public static final Boolean IS_USE_RRGGBBAA_COLOR_SCHEME = true;

    // Demo/Testing Mode
    public static Integer DEBUG_VAST = 0;
    public static int DEBUG_COLUMN = 0;
    public static int DEBUG_API = 2;
    public static int DEBUG_SERVER =0;
    public static int DEBUG_SUBTITLES = 0;
    public static int DEBUG_MULTIAUDIO = 0;
    public static boolean DEBUG_POST = false;
    public static boolean DEBUG_SOCIAL = false;
    public static boolean DEBUG_FEED = false;
    public static boolean DEBUG_GRID = false;
    public static boolean DEBUG_FORMS = false;
    public static boolean DEBUG_VIDEO_ROTATION = false;
    public static boolean DEBUG_RADIO = false;
    public static boolean DISABLE_ADS = false;
    public static int DEBUG_BANNER = 0;
    public static boolean DEBUG_FEATURED_SLIDER_ROW = false;


    public static String DEBUG_NETWORK_COUNTRY = null;

    public static String deviceType() {
        if (isTV()) {
            return "tv";
        } else {
            return isLandscapeOrientation() ? "tablet" : "handset";
        }
    }

    public static boolean isLandscapeOrientation() {
        // Tests the screen size class, not the current rotation: large and xlarge screens return
        // true in either orientation.
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public enum PostPermissions {

        ACTION("SPA"),
        COMMENT("SPC"),
        SHARE_ORIGINAL("SPO"),
        SHARE("SPS"),
        DELETE("SPD"),
        EDIT("SPE"),
        REPORT("SPX");

        private String value;

        PostPermissions(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * With parental control off everything is allowed; otherwise only content that is not
     * age-restricted.
     */
    public static boolean isAllowedByParentControl(CODESContentObject codesContentObject){
        if (!SharedPreffUtils.isEnabledParentalControl()) return true;
        return !codesContentObject.getAgeRestricted();
    }

    private static final List<String> listAllowedByParentControlCategory =
            Arrays.asList("Educational","Preschool");

    public enum PostCreatePermissions {

        // Each permission is tied to the R.id of its post-create view
        STATUS("SP",R.id.post_create_status),
        LINK("SPL", R.id.post_create_link),
        IMAGE("SPI",R.id.post_create_image),
        VIDEO("SPV",R.id.post_create_video);

        private final String value;
        private final int id;

        PostCreatePermissions(String value, int id) {
            this.value = value;
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        public String getValue() {
            return this.value;
        }
    }

    public static boolean isSupport4K() {
        return App.getInstance().isUHD();
    }

    public static boolean isNumeric(String str) {
        // matches must cover the whole string: "12" and "12.5" pass, while "12.", ".5" and "-3"
        // fail. A null str throws NullPointerException.
        final String NUMBER_PATTERN = "\\d+|\\d+(?:\\.\\d+)?";
        if (str.matches(NUMBER_PATTERN)) {
            return true;
        }
        return false;
    }

    /**
     * Example: on TV with favorites and playlists both disabled, 15 becomes 17. If the shelf is
     * not My List, no banner shows and the device is high-RAM, the result is 22.
     */
    public static int getMaxRows(boolean isMyListShelf, boolean isTv) {
        int maxRows = MAX_ROWS;
        if (isTv && ConfigurationManager.getConstants() != null) {
            if (!ConfigurationManager.getConstants().map(Constants::isFavoritesEnabled).orElse(false)) {
                maxRows++;
            }
            if (!ConfigurationManager.getConstants().map(Constants::isPlayListsEnabled).orElse(false)) {
                maxRows++;
            }
        }
        // The banner counts as visible only when a theme exists, the device is TV, and the theme
        // enables the banner.
        boolean bannerVisible = ConfigurationManager.getTheme() != null && isTV()
                && ConfigurationManager.getTheme().map(Theme::isBannerEnabled).orElse(false);
        if (!isMyListShelf && !bannerVisible && App.getInstance().isHighRAMDevice) {
            return maxRows + 5;
        }
        return maxRows;
    }

    public static boolean isTV() {
        return true;
    }

    public static boolean isEnabledVideoRotation(Video video) {
        boolean isEnabled = ConfigurationManager.getConstants()
                .map(Constants::videoRotationEnabled).orElse(false);
        // Requires a non-TV device and a non-null, non-360 video, plus either the debug flag or
        // the configured setting.
        return (!isTV() && video != null && !video.is360Video() && (DEBUG_VIDEO_ROTATION || isEnabled));
    }

    private static int textWidth(String str) {
        // Division binds before subtraction, so width is length minus half the count of thin
        // characters. Removing every non-thin character leaves only the thin ones to count.
        // Example: "Hill." has length 5 and 4 thin characters, giving 5 - 2 = 3.
        return (str.length() - str.replaceAll(NON_THIN, "").length() / 2);
    }

    /**
     * length must be at least 3, or substring gets a negative index. Example: "hello big world"
     * with length 10 has width 15. The first cut point is the space at index 5. Extending to index
     * 9 gives "hello big...", width 9, which is under 10. There is no further space, so "hello
     * big..." is returned.
     */
    public static String truncateString(String text, int length) {
        if (textWidth(text) <= length) {
            return text;
        }

        String truncated = text.substring(0, length - 3);
        int spaceIndex = text.lastIndexOf(' ', length - 3);

        // With no space at or before length - 3, the text is cut mid-word.
        if (spaceIndex == -1) {
            return truncated + "...";
        }

        // Extends the cut one word at a time. It stops at the last space, or before the word whose
        // prefix plus "..." would reach the width limit.
        while (true) {
            int newSpaceIndex = text.indexOf(' ', spaceIndex + 1);
            if (newSpaceIndex == -1 || textWidth(text.substring(0, newSpaceIndex) + "...") >= length) {
                return text.substring(0, spaceIndex) + "...";
            }
            spaceIndex = newSpaceIndex;
        }
    }

}
