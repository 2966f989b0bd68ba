/*
 * Describes the 1:1 thumbnail, so a row's width equals its scaled height. Items per row and row
 * height come from square-specific theme values read through the theme captured when the format
 * was built.
 */
package com.prinorix.manager.thumbnail;

import com.prinorix.app.Common;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Size;
import com.prinorix.utils.Utils;

/**
 * Square thumbnail format
 *
 */
public class Square extends ThumbnailFormat
{
    //-----------//
    // Variables //
    // -----------//

    public static final String VALUE = "square";
    public static final String VALUE_RESOLUTION = "1x1";
    //------------------------//
    // Constructor and Set up //
    //------------------------//

    Square() { super(VALUE); }

    //-------------------//
    // Getters / Setters //
    //-------------------//

    @Override
    public float getAspectRatio() {
        return 1.0F;
    }

    //-----------------------//
    // Business Logic & View //
    //-----------------------//

    @Override
    public int getItemsPerRowCount() {
        // A null theme comes from deserializing the transient field. It falls back to one item, as
        // an empty Optional does.
        if (theme == null) {
            return 1;
        }
        else {
            // The int cast truncates, so a theme value of 3.7 gives 3 items.
            return theme.map(themeValue -> (int) themeValue.getCollectionItemsPerRowSquare()).orElse(1);
        }
    }

    @Override
    public Size getRowSizePx() {
        if (theme == null) {
            return new Size(0, 0);
        }
        // The height is picked from the TV percentage, the tablet pixels or the phone pixels by
        // orientation and device. For example, 300 gives 300 by 300, and with scale factor 1.5 it
        // gives 450 by 450.
        return super.calculateSize(Common.isLandscapeOrientation() ? Common.isTV() ? Utils.percentFromScreenHeight(theme.map(Theme::getTableRowSquareHeightTv).orElse(0F)) : theme.map(Theme::getTableRowSquareHeightTabletPx).orElse(0) : theme.map(Theme::getTableRowSquareHeightPx).orElse(0));
    }

}
