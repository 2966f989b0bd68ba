package com.prinorix.network.request;

import com.prinorix.app.App;
import com.prinorix.device.DeviceInfo;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;

import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Utility class to provide general request modification services, such as parameter substitution.
 */

public class RequestModifyHelper {

    private static final String VALUE_CONTENT_THUMB_WIDTH = "::content_thumb_width::";
    private static final String VALUE_CONTENT_THUMB__SLIDER_WIDTH =
            "::content_thumb_slider_width::";
    private static final String VALUE_SEARCH_MAX = "::search_max::";
    private static final String VALUE_AVATAR_MAX = "::avatar_max::";
    private static final String VALUE_FAVORITES_MAX = "::favorites_max::";
    private static final String VALUE_TIME_CURRENT = "::time_current::";
    private static final String VALUE_TIME_ELAPSED = "::time_elapsed::";

    /**
     * Check the request parameters for known substitutions.
     *
     * @param params the map of parameters to process.
     */
    public static void processParameters(Map<String, String> params) {
        // A new DeviceInfo is built on every call, so thumbnail size reflects the current device
        // state.
        DeviceInfo deviceInfo = new DeviceInfo(App.getInstance().getApplicationContext());

        int thumbSize = deviceInfo.getThumbnailSize();

        // If the default thumbnail width was not substituted, check for slider images
        // Note - As these are part of the same key, only one can be processed, so first come first served
        if (!checkParameter(params, RequestParameters.IMAGE_WIDTH, VALUE_CONTENT_THUMB_WIDTH, thumbSize)) {
            // Only tried when image_width did not hold the plain thumb token; a missing theme
            // yields width 0.
            checkParameter(params, RequestParameters.IMAGE_WIDTH,
                    VALUE_CONTENT_THUMB__SLIDER_WIDTH,
                    ConfigurationManager.getTheme().map(Theme::getContentThumbSliderWidth).orElse(0));
        }

        // Always do related/next/previous
        checkParameter(params, RequestParameters.RELATED_IMAGE_WIDTH, VALUE_CONTENT_THUMB_WIDTH, thumbSize);
        // Next and previous thumbnails use the same device thumbnail size as related items.
        checkParameter(params, RequestParameters.N_IMAGE_WIDTH, VALUE_CONTENT_THUMB_WIDTH, thumbSize);
        checkParameter(params, RequestParameters.P_IMAGE_WIDTH, VALUE_CONTENT_THUMB_WIDTH, thumbSize);

        // Try max substitution, in order of search, then avatar then favs
        if (!checkParameter(params, RequestParameters.MAX, VALUE_SEARCH_MAX,
                ConfigurationManager.getConstants().map(Constants::getSearchMax).orElse(0))) {
            // All three max tokens share the "max" key, so at most one substitution can happen; a
            // missing constants object substitutes 0.
            if (!checkParameter(params, RequestParameters.MAX, VALUE_AVATAR_MAX,
                    ConfigurationManager.getConstants().map(Constants::getAvatarMax).orElse(0))) {
                checkParameter(params, RequestParameters.MAX, VALUE_FAVORITES_MAX,
                        ConfigurationManager.getConstants().map(Constants::getFavoritesMax).orElse(0));
            }
        }

    }

    /**
     * Helper function to check for paramKey:substitutionToken and process if present.
     *
     * @param params           the map of parameters.
     * @param paramKey         the key to check against.
     * @param substitutionToken the substitution token to look for,
     * @param replacementValue  the value to substitute.
     *
     * @return true if a substitution was performed.
     */
    private static boolean checkParameter(Map<String, String> params, String paramKey,
                                          String substitutionToken, int replacementValue) {
        // Token match ignores case; a missing key gives null, which never matches, so absent
        // parameters are left alone.
        if (substitutionToken.equalsIgnoreCase(params.get(paramKey))) {
            // Replaces the token in the caller's map in place, e.g. "::search_max::" becomes "20"
            // when searchMax is 20.
            params.put(paramKey, String.valueOf(replacementValue));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copy the parameters, replacing the current and elapsed time tokens with the given values.
     */
    public static Map<String, String> prepareLogParameters(Map<String, String> httpParameters,
                                                           String timeCurrent,
                                                           String timeElapsed) {
        // Returns a new map; the input is not modified. A null value in the input makes toMap
        // throw.
        return StreamSupport.stream(httpParameters.entrySet())
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {

                    // Starts as the current time so the time_current token needs no branch; any
                    // other value is kept or swapped for the elapsed time.
                    String result = timeCurrent;

                    String value = entry.getValue();
                    if (!VALUE_TIME_CURRENT.equals(value)) {
                        if (VALUE_TIME_ELAPSED.equals(value)) {
                            result = timeElapsed;
                        } else {
                            result = value;
                        }
                    }

                    return result;
                }));
    }
}
