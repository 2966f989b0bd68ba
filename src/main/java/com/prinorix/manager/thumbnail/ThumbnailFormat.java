package com.prinorix.manager.thumbnail;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Size;

import java.io.Serializable;
import java.util.Objects;

import java8.util.Optional;

/**
 * Base type for thumbnail shapes. Equality and hash use only the format string, so two instances
 * with different scale settings compare equal.
 */
public abstract class ThumbnailFormat implements Serializable
{
    //-----------//
    // Variables //
    //-----------//

    private boolean supportInlineText = false;
    private float scaleFactor = 1F;
    /**
     * Transient, so it is null after deserialization. This is why subclasses check it before use.
     */
    transient Optional<Theme> theme;

    private String thumbnailFormat;

    /**
     * Read once at construction. A theme change later does not update it.
     */
    private final float inlineScaleFactor;

    //------------------------//
    // Constructor and Set up //
    //------------------------//

    ThumbnailFormat(@NonNull final String thumbnailFormat) {
        theme = ConfigurationManager.getTheme();

        this.thumbnailFormat = thumbnailFormat;
        inlineScaleFactor = theme.map(Theme::getInlineTextRowHeightFactor).orElse(0F);
    }

    //-------------------//
    // Getters / Setters //
    //-------------------//

    public String getValue() {
        return this.thumbnailFormat;
    }

    public boolean is(@Nullable String value) {
        return value != null && value.equals(getValue());
    }

    //-----------------------//
    // Business Logic & View //
    //-----------------------//

    public static float getDefaultAspectRatio() {
        return 16F / 9;
    }

    /**
     * Example: height 100 with scale 1.5 gives h=150. For 16:9 that gives w=floor(266.67)=266.
     * With inline text and a factor of 0.5, the width becomes 266+75=341.
     */
    Size calculateSize(final int height) {
        int h = height;

        if (this.scaleFactor != 1F) {
            h = (int) (h * this.scaleFactor);
        }

        final int w = (int) Math.floor((double) h * getAspectRatio());
        return new Size(this.supportInlineText ? (int) (w + h * this.inlineScaleFactor) : w, h);
    }

    /**
     * Returns the size of the row in pixels
     *
     * @param scaleFactor       The scale factor that is applied to the row size
     * @param supportInlineText Row size will be scaled for support the inline Text
     * @return The size of a Row
     */
    @NonNull
    public Size getRowSizePx(final float scaleFactor, final boolean supportInlineText) {
        // These settings are stored on the instance and persist into later calls of
        // getRowSizePx(), so a shared instance keeps the last caller's settings.
        this.scaleFactor = scaleFactor;
        this.supportInlineText = supportInlineText;
        return getRowSizePx();
    }

    //----------//
    // Abstract //
    //----------//

    public abstract float getAspectRatio();

    public abstract int getItemsPerRowCount();

    @NonNull
    abstract Size getRowSizePx();


    /**
     * Override the equal method for self make a comparation
     *
     * @param o To compared object
     * @return True when is equal, otherwise false
     */
    @Override
    public boolean equals(@Nullable Object o) {
        // Requires the same concrete class, so a Custom("widescreen") never equals a WideScreen.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThumbnailFormat that = (ThumbnailFormat) o;
        return Objects.equals(thumbnailFormat, that.thumbnailFormat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(thumbnailFormat);
    }
}
