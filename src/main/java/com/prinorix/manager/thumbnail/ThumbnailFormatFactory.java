/*
 * Turns a format name, or its resolution alias, into a ThumbnailFormat subclass and builds a new
 * instance on every call.
 */
package com.prinorix.manager.thumbnail;

import androidx.annotation.Nullable;

public class ThumbnailFormatFactory
{
    //--------------//
    // Business Api //
    //--------------//

    @Nullable
    public static ThumbnailFormat create(@Nullable String type) {
        // A null type gives WideScreen. String matching is exact and case-sensitive, so "Poster"
        // or "7X10" falls through to Custom.
        if (type != null) {
            switch (type) {
                case Poster.VALUE_RESOLUTION:
                case Poster.VALUE:
                    return new Poster();
                case WideScreen.VALUE_RESOLUTION:
                case WideScreen.VALUE:
                    return new WideScreen();
                case Square.VALUE_RESOLUTION:
                case Square.VALUE:
                    return new Square();
                case Standard.VALUE_RESOLUTION:
                case Standard.VALUE:
                    return new Standard();
                default:
                    // Custom keeps the raw string so it can parse its aspect ratio from it.
                    return new Custom(type);
            }
        }
        return new WideScreen();
    }

}
