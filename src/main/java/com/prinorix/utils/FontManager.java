/*
 * Keeps one styled font per FontName, holding a typeface, a text color and a size in dip, and
 * applies it to TextViews. The constructor seeds DEFAULT, and addFont loads a font from the app
 * assets and stores it. Adding the same name again replaces the earlier entry. Every lookup,
 * through getFont or the named getters, falls back to DEFAULT for a name never added, so a lookup
 * never returns null.
 */
package com.prinorix.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.prinorix.R;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public final class FontManager {

    /**
     * Holds one loaded font. name is the simplified asset file name, not a display name.
     */
    public static class Font {

        private final String name;
        private final Typeface typeface;
        private final int color;
        private final int size;

        Font(String name, Typeface typeface, int color, int size) {
            this.name = name;
            this.typeface = typeface;
            this.color = color;
            this.size = size;
        }

        public Typeface getTypeFace() {
            return typeface;
        }

        public int getColor() {
            return color;
        }

        public int getSize() {
            return size;
        }

        public String getSimpliedFileName() {
            return name;
        }

    }

    public enum FontName {
        DEFAULT,

        /** Primary Fonts */
        PRIMARY,
        PRIMARY_ITALIC,

        /** Secondary Fonts */
        SECONDARY,
        SECONDARY_ITALIC,

        /** Error Fonts */
        ERROR,

        /** Navigation Fonts */
        NAV_TITLE,
        MENU_TITLE, MENU_CELL,

        /** Home Fonts */
        BANNER, BANNER_SUB,
        PAGER_TITLE, PAGER_TITLE_DIMMED,
        HOME_ROW,

        /** Detail Fonts */
        OVERLAY,
        INLINE,
        SECTION_HEADER
    }

    private static final String FONT_DIR = "fonts";
    private static final String FONT_EXT = "ttf";

    private Map<FontName, Font> map = new EnumMap<>(FontName.class);

    public FontManager() {
        // DEFAULT must exist before any lookup, since getFont falls back to it.
        addFont(FontName.DEFAULT, new Font("", Typeface.DEFAULT, Color.BLACK, 10));
    }

    /**
     * A null or empty fontFile adds nothing, so that name keeps resolving to DEFAULT. The size
     * string becomes an int through Utils.parseIntValue with 0 as its fallback argument, and
     * loadFont treats 0 as unset.
     */
    public void addFont(Context context, FontName fontName, String fontFile, String hexColor, String textSize) {
        if (!TextUtils.isEmpty(fontFile)) {
            addFont(fontName, loadFont(context, getSimpleName(fontFile), hexColor, textSize));
        }
    }

    public void addFont(Context context, FontName fontName, String fontFile, String hexColor, int textSize) {
        if (!TextUtils.isEmpty(fontFile)) {
            addFont(fontName, loadFont(context, getSimpleName(fontFile), hexColor, textSize));
        }
    }

    private void addFont(FontName fontName, Font font) {
        map.put(fontName, font);
    }

    private Font getFont(FontName fontName) {
        Font font = map.get(fontName);
        return (font != null) ? font : map.get(FontName.DEFAULT);
    }

    public void applyFont(FontName fontName, TextView textView) {
        Font font = getFont(fontName);
        if (textView != null) {
            textView.setTypeface(font.getTypeFace());
            // The size is read as dip. A fallback taken from resources is converted to dip when
            // the font is loaded.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
            textView.setTextColor(font.getColor());
        }
    }

    public Font getPrimaryFont() {
        return getFont(FontName.PRIMARY);
    }

    public Font getPrimaryItalicFont() {
        return getFont(FontName.PRIMARY_ITALIC);
    }

    public Font getSecondaryFont() {
        return getFont(FontName.SECONDARY);
    }

    public Font getSecondaryItalicFont() {
        return getFont(FontName.SECONDARY_ITALIC);
    }

    public Font getErrorFont() {
        return getFont(FontName.ERROR);
    }

    public Font getNavTitleFont() {
        return getFont(FontName.NAV_TITLE);
    }

    public Font getBannerFont() {
        return getFont(FontName.BANNER);
    }

    public Font getBannerSubFont() {
        return getFont(FontName.BANNER_SUB);
    }

    public Font getPagerTitleFont() {
        return getFont(FontName.PAGER_TITLE);
    }

    public Font getPagerTitleDimmedFont() {
        return getFont(FontName.PAGER_TITLE_DIMMED);
    }

    public Font getHomeRowTitleFont() {
        return getFont(FontName.HOME_ROW);
    }

    public Font getMenuCellFont() {
        return getFont(FontName.MENU_CELL);
    }

    public Font getMenuTitleFont() {
        return getFont(FontName.MENU_TITLE);
    }

    public Font getOverlayTextFont() {
        return getFont(FontName.OVERLAY);
    }

    public Font getInlineTextFont() {
        return getFont(FontName.INLINE);
    }

    public Font getSectionHeaderFont() {
        return getFont(FontName.SECTION_HEADER);
    }

    private Font loadFont(Context context, String fontFile, String hexColor, String textSize) {
        return loadFont(context, fontFile, hexColor, Utils.parseIntValue(textSize, 0));
    }

    /**
     * Reads fonts/<simplified name>.ttf from the assets. If createFromAsset throws, for example
     * when the file is missing, it uses the platform default typeface, so a bad name still yields
     * a usable Font.
     */
    private Font loadFont(Context context, String simplifiedFileName, String hexColor, int textSize) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    FONT_DIR + File.separator + simplifiedFileName + "." + FONT_EXT);
        } catch (RuntimeException e) {
            typeface = Typeface.DEFAULT;
        }

        int color = !TextUtils.isEmpty(hexColor) ? Utils.parseColor(hexColor) : Color.BLACK;
        // A size of 0 takes the resource default, which comes back in pixels and is divided by
        // screen density to get dip. For example, 32 px at density 2.0 rounds to 16.
        if (textSize == 0) {
            textSize = Math.round(context.getResources().getDimension(R.dimen.default_text_size)
                    / context.getResources().getDisplayMetrics().density);
        }
        return new Font(simplifiedFileName, typeface, color, textSize);
    }

    /**
     * Lowercases before matching, so extensions in any case are removed. For example, "
     * Open_Sans-Bold.OTF" trims and lowercases to "open_sans-bold.otf" and ends as "opensansbold".
     * An .otf name therefore still loads the .ttf asset.
     */
    private String getSimpleName(String fontFile) {
        return fontFile.trim().toLowerCase()
                .replaceAll(" ", "")
                .replace("_", "")
                .replaceAll("\\." + FONT_EXT, "")
                .replaceAll("\\.otf", "")
                .replace("-","");
    }

}
