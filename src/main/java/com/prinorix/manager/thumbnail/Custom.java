/*
 * Handles any format string the factory does not recognise and takes its aspect ratio from that
 * string. It has no theme-driven sizing: it reports one item per row and a 0 by 0 row, whatever
 * scale or inline flag was set.
 */
package com.prinorix.manager.thumbnail;

import androidx.annotation.NonNull;

import com.prinorix.utils.Size;

public class Custom extends ThumbnailFormat
{
    //------------------------//
    // Constructor and Set up //
    //------------------------//

    Custom(@NonNull final String thumbnailFormat) { super(thumbnailFormat); }

    //-------------------//
    // Getters / Setters //
    //-------------------//

    @Override
    public float getAspectRatio() {
        final Size size = Size.parseSizeIgnoreError(getValue());
        if (size != null) {
            // The cast to float comes before the division, so a 3 by 2 size gives 1.5 and not the
            // integer 1. A value that does not parse falls back to 16/9.
            return (float) size.getWidth() / size.getHeight();
        }
        return getDefaultAspectRatio();
    }

    //-----------------------//
    // Business Logic & View //
    //-----------------------//

    @Override
    public Size getRowSizePx() {
        return new Size(0, 0);
    }

    @Override
    public int getItemsPerRowCount() {
        return 1;
    }

}
