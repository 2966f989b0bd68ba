package com.prinorix.network.request;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;

/**
 * Container for known {@link NetworkRequest} request IDs.
 */

public final class RequestIds {

    /**
     * Values are the keys of configured requests, so each string must match the request name
     * exactly; renaming a constant's value breaks lookup, renaming the constant does not.
     */
    public static final String LOGIN = "login";
    public static final String REGISTER = "register";

    public static final String GET_SECTION = "get_section";
    public static final String PLAYLISTS = "playlists";

    public static final String FORM_GET_HANDLER = "form_get_handler";
    public static final String FORM_POST_HANDLER = "form_post_handler";

    public static final String ADD_COMMENT = "add_comment";
    public static final String DELETE_COMMENT = "delete_comment";
    public static final String REPORT_COMMENT = "report_comment";

    public static final String CREATE_POST = "create_post";
    public static final String REPORT_POST = "report_post";
    public static final String DELETE_POST = "delete_post";
    public static final String GENERATE_LINK_PREVIEW = "generate_link_preview";

    public static final String MESSAGES = "messages";

    public static final String PROFILE_UPDATE = "profile_update";
    public static final String PROFILE_NAMES = "profile_names";
    public static final String PROFILE_AVATARS = "profile_avatars";
    public static final String UPLOAD_PROFILE_AVATAR = "upload_profile_avatar";
    public static final String UPLOAD_PROFILE_BACKGROUND = "upload_profile_background";

    public static final String REGISTER_PUSH_DEVICE = "register_push_device";
    /**
     * The constant name and its string differ in word order; the string is what must match.
     */
    public static final String UPGRADE_TO_PREMIUM = "premium_upgrade";

    public static final String ASSETS_PLAYLIST = "assets_playlist";
    public static final String ASSETS_COLLECTION = "assets_collection";
    public static final String ASSETS_SHOW = "assets_show";
    public static final String PERMISSION_UPLOAD = "permission_upload";
    public static final String UPLOAD_USER_VIDEO = "upload_user_video";

    public static final String PLAYLISTS_ADD = "playlists_add";
    public static final String PLAYLISTS_DELETE = "playlists_delete";
    public static final String INCREMENT_GAME_VIEWS = "increment_game_views";
    public static final String INCREMENT_BOOK_VIEWS = "increment_book_views";
    public static final String VOTE = "vote";

    public static final String UPDATE_REACTIONS = "update_reactions";

    public static final String RADIO_PLAY = "radio_play";
    public static final String RADIO_LIKE = "radio_like";
    public static final String RADIO_ADVANCE = "radio_advance";

    public static final String FOLLOW_USER = "follow_user";
    public static final String UNFOLLOW_USER = "unfollow_user";

    public static final String FAVORITES_ADD = "favorites_add";
    public static final String FAVORITES_DELETE = "favorites_delete";

    /**
     * String is "get_video_segments" although the constant is VIDEO_SEGMENTS.
     */
    public static final String VIDEO_SEGMENTS = "get_video_segments";
    public static final String VIDEO_START = "video_start";

    public static final String SEARCH = "search";
    public static final String SEARCH_BOOK = "search_book";
    public static final String SEARCH_SHOW = "search_show";
    public static final String SEARCH_EPISODE = "search_episode";
    public static final String SEARCH_STATION = "search_station";
    public static final String SEARCH_GAME = "search_game";

    public static final String REGISTER_VAST_FILL = "register_vast_fill";
    public static final String REGISTER_AD_EVENT = "register_ad_event";

    /**
     * String is "get_app_versions" although the constant is APP_UPDATE.
     */
    public static final String APP_UPDATE = "get_app_versions";
    public static final String SHARE_APP = "share_this_app";

    public static final String GET_CUES = "get_cues";

    // Non-instantiable util class
    private RequestIds() { }

    /**
     * Get the correct increment views id for the given object, as this may vary.
     *
     * @param object the content object.
     * @return the id to use.
     */
    public static String getIncrementViewsId(CODESContentObject object) {
        // Audio objects get a separate view counter id; every other type, including null-typed
        // objects as decided by isTypeFor, falls back to the generic increment_views id.
        return ObjectType.AUDIO.isTypeFor(object) ? INCREMENT_AUDIO_VIEWS : INCREMENT_VIEWS;
    }

    /**
     * Get the correct finish view id for the given object, as this will vary depending on if
     * the content is an audio or video item.
     *
     * @param object the content object.
     * @return the id to use.
     */
    public static String getFinishViewId(CODESContentObject object) {
        // Same audio/other split as the increment id, so a start and its finish are always
        // reported against the matching pair of endpoints.
        return ObjectType.AUDIO.isTypeFor(object) ? FINISH_AUDIO_VIEW : FINISH_VIEW;
    }

    /**
     * Get the correct seek position (jump) id for the given object, as this will vary depending
     * on if the content is an audio or video item.
     *
     * @param object the content object.
     * @return the id to use.
     */
    public static String getJumpId(CODESContentObject object) {
        // Seek events follow the same audio versus video split; there is no playlist variant for
        // jumps.
        return ObjectType.AUDIO.isTypeFor(object) ? AUDIO_JUMP : VIDEO_JUMP;
    }

    /**
     * Get the correct content request id for the given object, as this will vary depending
     * on if the content is an playlist, audio or video item.
     *
     * @param object the content object.
     * @return the id to use.
     */
    public static String getNextContentId(CODESContentObject object) {
        // Playlist parent wins over media type: an audio item inside a playlist still resolves to
        // playlist_next. The parent type match ignores case, so "Playlist" also counts. Throws if
        // object is null.
        return PLAYLIST_PARENT_TYPE.equalsIgnoreCase(object.getParentType())
                ? PLAYLIST_NEXT : ObjectType.AUDIO.isTypeFor(object) ? AUDIO_NEXT : VIDEO_NEXT;
    }

    /**
     * Get the correct content request id for the given object, as this will vary depending
     * on if the content is an playlist, audio or video item.
     *
     * @param object the content object.
     * @return the id to use.
     */
    public static String getPreviousContentId(CODESContentObject object) {
        // Mirror of getNextContentId; keep both ternaries in the same order so next and previous
        // always resolve to the same family of endpoints.
        return PLAYLIST_PARENT_TYPE.equalsIgnoreCase(object.getParentType())
                ? PLAYLIST_PREVIOUS : ObjectType.AUDIO.isTypeFor(object) ? AUDIO_PREVIOUS : VIDEO_PREVIOUS;
    }

    /**
     * Compared case-insensitively against the object's parent type, not against an ObjectType.
     */
    private static final String PLAYLIST_PARENT_TYPE = "playlist";

    /**
     * These ids are private because callers must pick them through the helper methods above, which
     * choose by content type.
     */
    private static final String INCREMENT_AUDIO_VIEWS = "increment_audio_views";
    private static final String FINISH_AUDIO_VIEW = "finish_audio_view";
    private static final String INCREMENT_VIEWS = "increment_views";
    private static final String FINISH_VIEW = "finish_view";

    private static final String AUDIO_NEXT = "audio_next";
    private static final String AUDIO_PREVIOUS = "audio_previous";
    private static final String AUDIO_JUMP = "audio_jump";

    private static final String VIDEO_NEXT = "video_next";
    private static final String VIDEO_PREVIOUS = "video_previous";
    private static final String VIDEO_JUMP = "video_jump";

    private static final String PLAYLIST_NEXT = "playlist_next";
    private static final String PLAYLIST_PREVIOUS = "playlist_previous";
}
