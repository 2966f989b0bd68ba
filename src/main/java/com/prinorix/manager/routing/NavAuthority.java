/*
 * Holds the string values that BaseRoutingListener passes to RoutingManager.addNavRoute to name
 * in-app destinations. Each value is a fixed lowercase token, and several differ from their
 * constant names, so code should refer to the constants rather than retype the values.
 */
package com.prinorix.manager.routing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NavAuthority {

    /**
     * SOURCE retention means the compiler discards this annotation. It declares no members and
     * restricts nothing by itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Routing { }

    public static final String LOGIN = "login";
    public static final String LOGIN_REGISTER = "loginregister";
    public static final String LOGOUT = "logout";
    public static final String REGISTER = "register";
    /**
     * The value "tgradio" differs from the constant name; onRouteToRadio sends this value.
     */
    public static final String RADIO = "tgradio";
    public static final String NOW_PLAYING = "nowplaying";
    public static final String FORGOT_PASSWORD = "forgotpassword";
    public static final String TAB = "tab";
    public static final String SEARCH = "search";
    public static final String PARENTAL_CONTROLS = "parentalcontrols";
    public static final String UPGRADE = "upgrade";
    public static final String OFFLINE_MODE = "offline";
    public static final String CLOSE_APP = "closeapp";
    public static final String RECENT = "recent";
    public static final String PRIVACY = "privacy";
    public static final String TOON_BOX = "toonbox";
    public static final String RATE = "rate";
    public static final String FAQ = "faq";
    public static final String CONTACT = "contact";
    public static final String TERMS = "terms";
    public static final String ABOUT = "about";
    /**
     * Stored already percent-encoded, with %20 for the space, so it equals only the encoded form
     * of "my feed", not the plain text.
     */
    public static final String MY_FEED = "my%20feed";
    public static final String SHARE = "share";
    public static final String SECTION = "section";
    public static final String FEEDBACK = "feedback";
    public static final String FAVORITES = "favorites";
    public static final String PLAYLISTS = "playlists";
    public static final String RECENTLY_WATCHED = "recentlywatched";
    public static final String USER_STATS = "user_stats";
    public static final String MENU_CLOSE = "menuclose";
    /**
     * Sent by onRouteToMenu; no constant here is named after the menu.
     */
    public static final String TOOLS = "tools";
    public static final String USER = "user";
    public static final String INVITE = "invite";
    public static final String WEB_SITE = "website";
    public static final String DISCOVER = "discover";
    public static final String JUMP = "jump";
    public static final String DOWNLOADS = "downloads";
    public static final String CREATE = "create";
    public static final String RECORD = "record";
    public static final String PREMIUM = "premium";
    public static final String SHARE_WITH_A_FRIEND = "sharewithafriend";
    public static final String NO_REDIRECT = "noredirect";
    public static final String SEARCH_SOCIAL = "searchsocial";
    public static final String ACCOUNT = "account";
    public static final String NOTIFICATIONS = "notifications";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String LEADERBOARD = "leaderboard";
    public static final String BOOKMARKS = "bookmarks";
    public static final String STATS = "stats";
    public static final String PROFILE = "profile";

    /**
     * The private constructor keeps this a constants holder that cannot be instantiated.
     */
    private NavAuthority() { }
}
