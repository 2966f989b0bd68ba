/*
 * VideoPackage holds one video ad's playback data: duration, size, click and media URLs, and a
 * teaser. Size strings become pixels through density scaling with fixed fallbacks.
 */
package com.prinorix.entity.cues.ad;

import android.content.res.Resources;

import com.prinorix.utils.Utils;

public class VideoPackage extends AdPackage {

    private String duration;
    private String width;
    private String height;
    private String clickUrl;
    private String url;
    private Teaser teaser;

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getUrl() {
        return url;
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
     * A positive parsed width is multiplied by the system density and rounded, so "640" at density
     * 1.5 gives 960.5, which becomes 960. A missing, unparsable or non-positive value returns 640
     * unscaled.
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
     * Same as the width: "360" at density 2.0 gives 720.5, which becomes 720. Otherwise it returns
     * 480 unscaled.
     */
    public int getHeightInt() {
        int height = Utils.parseIntValue(this.height, 0);
        if (height > 0) {
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            return (int) (height * scale + 0.5f);
        }
        return 480;
    }

    /**
     * Lazily creates an empty Teaser and stores it, so callers never receive null and repeated
     * calls share one instance.
     */
    public Teaser getTeaser() {
        if (teaser == null) {
            teaser = new Teaser();
        }
        return teaser;
    }

}
