/*
 * The fields are boxed Float, so a key missing from the plist stays null instead of reading as 0.
 * Callers must check before unboxing, or a NullPointerException follows. Values arrive only
 * through the PListField names, since there are no setters.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

/**
 * Small image drawn over a navigation button. Position and size are fractions of the button
 * width; each may be null when the plist leaves it out.
 */
public final class Indicator extends BaseConfigEntity implements Serializable {

    @PListField("icon")   private String icon;
    @PListField("x")      private Float  x;
    @PListField("y")      private Float  y;
    @PListField("width")  private Float  width;
    @PListField("height") private Float  height;

    public Indicator() {}

    public String getIcon() {
        return icon;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Float getWidth() {
        return width;
    }

    public Float getHeight() {
        return height;
    }
}
