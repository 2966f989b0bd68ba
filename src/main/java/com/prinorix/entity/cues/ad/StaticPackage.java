/*
 * StaticPackage holds one static ad's display data: duration, size, click and content URLs, and a
 * teaser. Size strings are converted to pixels with the same density scaling and fallbacks that Ad
 * uses.
 */
package com.prinorix.entity.cues.ad;

import android.content.res.Resources;

import com.prinorix.utils.Utils;

public class StaticPackage extends AdPackage
{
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
     * A positive parsed width is scaled by the system density and rounded, so "300" at density 3.0
     * gives 900.5, which becomes 900. A missing, unparsable or non-positive value returns 640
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
     * The same rule for height: "50" at density 2.0 gives 100.5, which becomes 100. The fallback
     * is 480 unscaled.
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
     * Returns the teaser exactly as deserialized, so it is null when the data had none; no default
     * is created here, unlike in VideoPackage.
     */
    public Teaser getTeaser() {
        return teaser;
    }
}
