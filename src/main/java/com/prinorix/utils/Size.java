package com.prinorix.utils;

import androidx.annotation.Nullable;

/**
 * Immutable width and height pair, in pixels or as ratio terms.
 */
public final class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Parses "WxH", "W*H" or "W:H", e.g. "16x9" or "4:3". Returns null instead of throwing when
     * the string is null or not of that form.
     */
    @Nullable
    public static Size parseSizeIgnoreError(@Nullable String string) {
        if (string == null) {
            return null;
        }
        final String value = string.trim();
        int sep = -1;
        for (int i = 0; i < value.length() && sep < 0; i++) {
            final char c = value.charAt(i);
            if (c == 'x' || c == 'X' || c == '*' || c == ':') {
                sep = i;
            }
        }
        if (sep < 0) {
            return null;
        }
        try {
            return new Size(Integer.parseInt(value.substring(0, sep).trim()),
                    Integer.parseInt(value.substring(sep + 1).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
