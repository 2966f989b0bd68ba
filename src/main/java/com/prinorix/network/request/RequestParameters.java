/*
 * Holds the string keys that requests send to the API, plus a few fixed values for them. When a
 * RequestPrototype loads parameters, createDefaultParams fills many of these keys and the source
 * request's own parameters are laid over them, so an equal key from the request wins. At build
 * time the timestamp and timezone entries are reset, and a sign field may be appended.
 * RequestModifyHelper rewrites the image width and max entries when their value is a known
 * placeholder token. Keys are plain strings, so two constants with equal text name the same map
 * entry.
 */
package com.prinorix.network.request;

/**
 * Container for known parameter keys provided to the API upon a request.
 */

public class RequestParameters {

    /**
     * createDefaultParams sets this to the default locale's language code.
     */
    public static final String LANGUAGE = "language";
    /**
     * This and DEVICE_HEIGHT come from the app's screen size, x and y, as decimal strings.
     */
    public static final String DEVICE_WIDTH = "device_width";
    public static final String DEVICE_HEIGHT = "device_height";
    /**
     * Filled from DeviceId.getDeviceId() in the default parameters.
     */
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_TYPE = "device_type";
    public static final String DEVICE_MODEL = "device_model";
    public static final String DEVICE_MANUFACTURER = "device_manufacturer";
    public static final String DEVICE_IFA = "device_ifa";
    public static final String VIDEO_TYPE = "video_type";
    public static final String VIDEO_ENCODING = "video_encoding";
    /**
     * MAX_RESOLUTION, MAX_BITRATE and H265 are put together, as "2160", "9000" and "1", and only
     * when Common.isSupport4K() is true.
     */
    public static final String MAX_RESOLUTION = "max_res";
    public static final String MAX_BITRATE = "max_bitrate";
    public static final String H265 = "h265";
    /**
     * Taken from the connectivity monitor's API parameter; if App.graph() or its monitor is null,
     * "wifi" is sent.
     */
    public static final String CONNECTION = "connection";
    public static final String PLATFORM = "platform";
    /**
     * PLATFORM and PARTNER are copied from the Network the request runs on.
     */
    public static final String PARTNER = "partner";
    /**
     * Set to the app version name.
     */
    public static final String VERSION = "version";
    public static final String SKIP = "skip";
    public static final String SUCCESS = "success";
    public static final String MESSAGE_BODY = "message_body";
    public static final String ADD_MESSAGES = "add_messages";
    public static final String POST_ID = "post_id";
    public static final String POST_TYPE = "post_type";
    public static final String BODY = "body";
    public static final String DESCRIPTION = "description";
    public static final String PINGBACK_KEY = "pingback_key";
    /**
     * Overwritten with TimeUtils.getTimeZone() each time the request is built, so a value put
     * earlier does not survive.
     */
    public static final String TIMEZONE = "timezone";
    public static final String CHOICE_ID = "choice_id";
    public static final String REPOST_ID = "repost_id";
    public static final String DURATION = "duration";
    public static final String ASPECT_RATIO = "aspect_ratio";
    public static final String LIVE = "live";
    public static final String FORMAT_MP3 = "mp3";

    public static final String NAME = "name";
    public static final String SCREEN_NAME = "screenname";
    public static final String REGISTRATION_EMAIL = "usernameemail";
    public static final String DATE_OF_BIRTH = "userdateofbirth";
    /**
     * The API session token is sent under AUTH_TOKEN below, not under this key.
     */
    public static final String TOKEN = "token";
    /**
     * Added only when the app token is non-empty; passthrough parameters are merged afterwards and
     * can replace it.
     */
    public static final String AUTH_TOKEN = "auth_token";
    public static final String MODEL = "model";

    public static final String AVATAR = "avatar";
    public static final String AVATAR_URL = "avatar_url";
    public static final String LINK_URL = "link_url";

    /**
     * Reset to the current time in seconds on every build, before the signature is computed, so
     * the signature covers it.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String PAYLOAD = "payload";
    /**
     * Never stored in the parameter map: it is added after the sorted parameters, signed with the
     * network's HMAC secret, and left out when that secret is empty or signing throws.
     */
    public static final String SIGN = "sign";
    public static final String EVENT = "event";
    public static final String IMAGE_HEIGHT = "image_height";
    /**
     * A value of "::content_thumb_width::" becomes the device thumbnail size; otherwise
     * "::content_thumb_slider_width::" becomes the theme slider width, or 0 without a theme.
     */
    public static final String IMAGE_WIDTH = "image_width";
    /**
     * This and P_IMAGE_WIDTH only swap the content thumb width token for the device thumbnail
     * size.
     */
    public static final String N_IMAGE_WIDTH = "n_image_width";
    public static final String P_IMAGE_WIDTH = "p_image_width";
    /**
     * Has the same text as RELATED_IMAGE_WIDTH, so both address one entry.
     */
    public static final String R_IMAGE_WIDTH = "r_image_width";

    public static final String TYPE = "type";
    public static final String CATEGORY = "category";

    public static final String B_IMAGE_HEIGHT = "b_image_height";
    public static final String SECONDS = "seconds";
    public static final String SECONDS_ELAPSED = "seconds_elapsed";
    public static final String SECONDS_PLAYED = "seconds_played";
    public static final String SECONDS_WATCHED = "seconds_watched";
    public static final String EVENT_PARAMETERS = "event_parameters";

    public static final String EMAIL = "email";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ID = "id";
    public static final String MDN = "mdn";
    public static final String SERVICE = "service";

    public static final String FORM = "form";
    public static final String KEY = "key";
    public static final String CONTEXT = "context";

    public static final String START_INDEX = "start";
    /**
     * Placeholders are tried in order search, avatar, favorites, and the first match stops the
     * rest; for "::avatar_max::" the search check fails and the avatar maximum is written, or 0
     * without constants.
     */
    public static final String MAX = "max";
    public static final String GROUP_BY = "group_by";
    public static final String GROUP_FILTER = "group_filter";
    public static final String SECTION_FILTER = "section_filter";
    public static final String SECTION_ID = "section_id";
    public static final String FILTER = "filter";

    public static final String DELIVERY_FORMAT = "delivery_format";
    public static final String THUMBNAIL_FORMAT = "thumbnail_format";
    public static final String POLL_MODE = "poll_mode";

    public static final String GET_RELATED_OBJECTS = "getrelatedobjects";

    public static final String RELATED_MAX = "r_max";
    public static final String RELATED_ID = "r_id";
    public static final String RELATED_PARENT_TYPE = "r_parent_type";
    public static final String RELATED_OBJECT_RELATION = "r_object_relation";
    public static final String RELATED_PARENT_ID = "r_parent_id";
    public static final String RELATED_IMAGE_FORMAT = "r_image_format";
    /**
     * Its content thumb width token is replaced even when IMAGE_WIDTH already took one.
     */
    public static final String RELATED_IMAGE_WIDTH = "r_image_width";

    public static final String PARENT_ID = "parent_id";
    public static final String PARENT_NAME = "parent_name";
    public static final String PARENT_TYPE = "parent_type";
    public static final String PARENT_META = "parent_meta";

    public static final String STATION_ID = "station_id";
    public static final String TRACK_ID = "track_id";
    public static final String NUM_ADS = "num_ads";
    public static final String ADS = "ads";
    public static final String BANNERS = "banners";
    public static final String PRODUCT = "product";
    public static final String PRODUCTS = "products";
    public static final String AD_INDEX = "ad_index";
    public static final String AD_URL = "ad_url";
    public static final String PROVIDER = "provider";
    public static final String FORCE_CATEGORY = "force_cat";
    /**
     * Set with DEBUG "1" only when Common.DEBUG_NETWORK_COUNTRY is non-null.
     */
    public static final String FORCE_COUNTRY_CODE = "force_country_code";
    public static final String DEBUG = "debug";
    public static final String FORCE_REGISTRATION = "force_registration";
    public static final String FORCE_AD_PROVIDER_ENABLED = "force_ad_provider_enabled";
    public static final String REACTIONS = "reactions";
    public static final String SUPPORTS_VAST_URL = "supports_vast_url";
    public static final String ADDITIONAL_PAYMENT_OPTIONS = "addl_pmt_opts";
    public static final String ESTIMATED_DOWNLOADED_DURATION = "estimated_downloaded_duration";
    public static final String ESTIMATED_BANDWIDTH = "estimated_bandwidth";
    public static final String ESTIMATED_AVERAGE_BITRATE = "estimated_average_bitrate";
    public static final String ASSOCIATION_PARENT_ID = "association_parent_id";
    public static final String ASSOCIATION_PARENT_NAME = "association_parent_name";
    public static final String ASSOCIATION_PARENT_TYPE = "association_parent_type";
    public static final String ASSOCIATION_TYPE = "association_type";
    public static final String LINEAR_CHANNEL_ID = "linear_channel_id";


    // Extended field names (e.g. when posting images or avatars)
    public static class ExtendedParameters {
        public static final String FILE_NAME = "file_name";
        public static final String MIME_TYPE = "mime_type";
        /**
         * Same text as the top-level NAME, so both fill the same field.
         */
        public static final String NAME = RequestParameters.NAME;
    }

    /**
     * Values sent under the keys above; booleans travel as 1 or 0.
     */
    public static class Values {
        public static final String FORM_FEEDBACK = "feedback";

        public static final int INT_TRUE = 1;
        public static final int INT_FALSE = 0;
        /**
         * New messages are requested by default, as 1.
         */
        public static final int ADD_MESSAGES_DEFAULT = INT_TRUE;
        public static final String CATEGORY_ALL = "all";

        /**
         * Turns true into 1 and false into 0, for APIs that take flags as numbers.
         */
        public static int booleanAsInt(boolean value) {
            return value ? INT_TRUE : INT_FALSE;
        }
    }
}
