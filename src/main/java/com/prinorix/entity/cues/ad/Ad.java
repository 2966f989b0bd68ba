/*
 * Ad is the abstract base for every ad cue, holding the fields all ad kinds share as raw strings,
 * together with an optional position index. Subclasses add a typed list of packages parsed from
 * JSON and return its first entry through getFirstPackage. Width and height are kept as text and
 * converted on demand into pixels using the system display density, with fixed fallbacks when a
 * value is absent or unusable. Event and EventType group the string constants used to name ad
 * events and the content kinds they relate to.
 */
package com.prinorix.entity.cues.ad;

import android.content.res.Resources;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Ad extends CODESContentObject
{
    private String duration;
    private String delivery;
    private String width;
    private String height;
    private String clickUrl;
    private String url;
    private String seek;
    private Integer adIndex;

    /**
     * Source-retention annotation that only groups the event name constants; it is not kept in
     * compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event
    {
        String IMPRESSION = "impression";
        String CLICK = "click";
        String WATCHED_FULL = "watched_full";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface EventType
    {
        String SHOW = "show";
        String GAME = "game";
        String BOOK = "book";
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getDuration() {
        return duration;
    }

    public String getDelivery() {
        return delivery;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Parses the stored width with a fallback of 0, treats a positive value as density-independent
     * units and scales it by the system density, adding 0.5 so the int cast rounds. For example,
     * "320" at density 2.0 gives 640.5, which becomes 640. A missing, unparsable or non-positive
     * width returns 640 as is, without scaling.
     */
    public int getWidthInt() {
        int width = Utils.parseIntValue(this.width, 0);
        if (width > 0) {
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            return (int) (width * scale + 0.5f);
        }
        return 640;
    }

    /**
     * Same conversion as getWidthInt: "100" at density 1.5 gives 150.5, which becomes 150.
     * Otherwise it returns 480 unscaled.
     */
    public int getHeightInt() {
        int height = Utils.parseIntValue(this.height, 0);
        if (height > 0) {
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            return (int) (height * scale + 0.5f);
        }
        return 480;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    /**
     * Each subclass here returns element 0 of its own package list, filling an empty list with a
     * blank package first.
     */
    public abstract AdPackage getFirstPackage();

    public String getSeek() {
        return seek;
    }

    public void setSeek(String seek) {
        this.seek = seek;
    }

    public Integer getAdIndex() {
        return adIndex;
    }

    public void setAdIndex(Integer adIndex) {
        this.adIndex = adIndex;
    }
}
