/*
 * Describes a level as a set of string fields exposed only through getters, with no setters, so
 * the class offers no way to change a value once it is built. getColorInt is the one derived
 * value. It turns the color string into an int through Utils.parseColor.
 */
package com.prinorix.entity.row;

import com.prinorix.utils.Utils;

import java.io.Serializable;

public class Level implements Serializable {
    private String id;
    private String name;
    private String type;
    private String color;
    private String value;
    private String childCount;

    private String pointsBottom;

    private String pointsTop;

    private String pointsCorrect;
    private String pointsIncorrect;
    private String thumbFree;
    private String originalSize;
    private String aspectRatio;
    private String avatar;
    private String thumbnailUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    public int getColorInt() {
        // Parses the color string again on every call without caching the result. Any handling of
        // a null or malformed value is left to Utils.parseColor.
        return Utils.parseColor(color);
    }

    public String getChildCount() {
        return childCount;
    }

    public String getValue() {
        return value;
    }

    public String getPointsBottom() {
        return pointsBottom;
    }

    public String getPointsTop() {
        return pointsTop;
    }

    public String getPointsCorrect() {
        return pointsCorrect;
    }

    public String getPointsIncorrect() {
        return pointsIncorrect;
    }

    public String getThumbFree() {
        return thumbFree;
    }

    public String getOriginalSize() {
        return originalSize;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

}
