/*
 * Plist-backed holder whose sizes are boxed Integer, so missing sizes stay null. An aspect ratio
 * needs both of them non-null and a non-zero height.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

/**
 * Image shown in place of a row title; width and height give its aspect ratio and may be null.
 */
public final class RowImage extends BaseConfigEntity implements Serializable {

    @PListField("url")    private String  url;
    @PListField("width")  private Integer width;
    @PListField("height") private Integer height;

    public RowImage() {}

    public String getUrl() {
        return url;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
