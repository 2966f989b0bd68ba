/*
 * Subclass of Glide's Rotate that adds no behaviour, so caching and equality follow Rotate.
 */
package com.prinorix.ui.manager;

import com.bumptech.glide.load.resource.bitmap.Rotate;

/**
 * Turns a loaded bitmap clockwise by the given angle in degrees, e.g. to show a gallery image the
 * right way up.
 */
public class RotateTransformation extends Rotate {

    public RotateTransformation(int angle) {
        super(angle);
    }
}
