/*
 * Holds the string values used as routing schemes and gathers every one of them except HTTPS into
 * the Routing annotation, so String parameters marked with it can be checked against this set. The
 * private constructor keeps the class a holder of constants only.
 */
package com.prinorix.manager.routing;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The schemes which are possible for CODES
 */
public final class Scheme {

    // General
    public static final String HTTPS = "https";


    // These 'default' types We support for routing
    public static final String LOCAL = "local";
    /**
     * Each value is a lowercase string. WEB and WEBS, and APP and APPS, are separate values, and
     * all four are listed in Routing.
     */
    public static final String WEB = "web";
    public static final String WEBS = "webs";
    public static final String APP = "app";
    public static final String APPS = "apps";
    public static final String EASTER_EGG = "easteregg";
    public static final String NAV = "nav";
    public static final String SEARCH = "search";
    public static final String SECTION = "section";
    public static final String TV_GLOBAL_SEARCH = "tv_global_search";
    public static final String USER = "user";
    public static final String POST = "post";
    public static final String IMAGE = "image";
    public static final String CATEGORY = "category";
    public static final String COLLECTION = "collection";
    public static final String FORM = "form";
    public static final String VIDEO = "video";
    public static final String SHOW = "show";
    public static final String STATION = "station";
    public static final String PLAYLIST = "playlist";
    public static final String HASH_TAG = "hashtag";
    public static final String GAME = "game";
    public static final String BOOK = "book";
    public static final String LINK = "link";
    /**
     * HTTP belongs to the Routing set while HTTPS, declared above, does not, so a
     * Routing-annotated String accepts only HTTP of the two.
     */
    public static final String HTTP = "http";
    public static final String EPISODE = "episode";

    /**
     * SOURCE retention means Routing exists only for compile-time and lint checks on annotated
     * values and cannot be seen through reflection at runtime.
     */
    @StringDef(
            value = {
                    LOCAL,
                    WEB,
                    WEBS,
                    APP,
                    APPS,
                    EASTER_EGG,
                    NAV,
                    SEARCH,
                    SECTION,
                    TV_GLOBAL_SEARCH,
                    USER,
                    POST,
                    IMAGE,
                    CATEGORY,
                    COLLECTION,
                    FORM,
                    VIDEO,
                    SHOW,
                    STATION,
                    PLAYLIST,
                    HASH_TAG,
                    GAME,
                    BOOK,
                    LINK,
                    HTTP,
                    EPISODE,
            })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Routing {
    }

    //--------------------------//
    private Scheme() { }
    //--------------------------//

}
