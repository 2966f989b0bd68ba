/*
 * Describes the poster thumbnail, 7 wide by 10 tall, and sizes rows from poster-specific theme
 * values loaded by ThumbnailFormat. The row height chosen here goes to calculateSize, which
 * derives the width from getAspectRatio and applies the scale and inline-text settings.
 */
package com.prinorix.manager.thumbnail;

import com.prinorix.app.Common;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Size;
import com.prinorix.utils.Utils;

public class Poster extends ThumbnailFormat
{
    //-----------//
    // Variables //
    // -----------//

    public static final String VALUE = "poster";
    /**
     * The factory accepts this string as an alias for VALUE.
     */
    public static final String VALUE_RESOLUTION = "7x10";
    //------------------------//
    // Constructor and Set up //
    //------------------------//

    Poster() { super(VALUE); }

    //-------------------//
    // Getters / Setters //
    //-------------------//

    @Override
    public float getAspectRatio() {
        return 0.7F;
    }

    //-----------------------//
    // Business Logic & View //
    //-----------------------//

    @Override
    public int getItemsPerRowCount() {
        // theme is transient in the base class, so it is null after deserialization. In that case,
        // or when the Optional is empty, one item per row is used.
        if (theme == null) {
            return 1;
        }
        else {
            return theme.map(themeValue -> (int) themeValue.getCollectionItemsPerRowPoster()).orElse(1);
        }
    }

    @Override
    public Size getRowSizePx() {
        if (theme == null) {
            return new Size(0, 0);
        }
        // A landscape TV uses a percentage of screen height taken from the TV value, other
        // landscape devices use the tablet pixel value, and portrait uses the phone pixel value.
        // An empty theme gives height 0 and so a 0 by 0 row.
        return super.calculateSize(Common.isLandscapeOrientation() ? Common.isTV() ? Utils.percentFromScreenHeight(theme.map(Theme::getTableRowPosterHeightTv).orElse(0F)) : theme.map(Theme::getTableRowPosterHeightTabletPx).orElse(0) : theme.map(Theme::getTableRowPosterHeightPx).orElse(0));
    }
}
