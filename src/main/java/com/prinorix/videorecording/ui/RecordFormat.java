/*
 * Output frame sizes for recordings, each paired with an aspect-ratio label for its thumbnail;
 * WIDESCREEN and PORTRAIT_CROPPED_WIDESCREEN share both size and label.
 */
package com.prinorix.videorecording.ui;

import com.prinorix.utils.Size;

public enum RecordFormat {
    /**
     * NONE carries a 0x0 size.
     */
    NONE(0, 0, "16x9"),
    WIDESCREEN(1280, 720, "16x9"),
    PORTRAIT_CROPPED_WIDESCREEN(1280, 720, "16x9"),
    VERTICAL_WIDESCREEN(1280, 720, "9x16"),
    SQUARE(720, 720, "1x1");

    private final String thumbnailFormat;
    private final Size size;

    RecordFormat(int width, int height, String thumbnailFormat) {
        this.thumbnailFormat = thumbnailFormat;
        this.size = new Size(width, height);
    }

    public Size getSize() {
        return size;
    }

    public String getThumbnailFormat() {
        return thumbnailFormat;
    }
}
