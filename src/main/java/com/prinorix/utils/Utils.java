/*
 * Static helpers for an Android UI layer: unit and screen-percentage conversions, resource lookup
 * by name, color parsing with an optional RRGGBBAA format, font and auto-size setup on TextViews,
 * styled text for a post's first package, link normalising, lenient number parsing and level
 * progress. Utils keeps no state of its own; theme values come from ConfigurationManager, fonts
 * from the app's font manager and screen size from App. Several methods take null or empty input
 * and return a neutral value (0, "", null or transparent), while the color parsers throw on
 * formats they don't accept.
 */
package com.prinorix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.row.Gamification;
import com.prinorix.entity.row.Level;
import com.prinorix.entity.social.Comment;
import com.prinorix.entity.social.Link;
import com.prinorix.entity.social.Post;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import java8.util.Optional;

import okio.ByteString;

import timber.log.Timber;

public class Utils {

    /**
     * Returns the lowercase hex of the 16-byte MD5 digest of the UTF-8 bytes, 32 characters on
     * success; if the digest or the encoding is unavailable, the input comes back unchanged.
     */
    public static String stringFromMD5(String str) {
        try {
            final byte[] defaultBytes = str.getBytes("UTF-8");
            final MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(defaultBytes);
            final byte messageDigest[] = algorithm.digest();
            final ByteString hex = ByteString.of(messageDigest);

            return hex.hex();
        } catch (final NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return str;
        } catch (final UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return str;
        }
    }

    /**
     * The value is split as seconds, so 3725 gives "1:02:05" and 125 gives "2:05".
     */
    public static String stringForTime(int timeMs) {
        StringBuilder formatBuilder;
        Formatter mFormatter;
        formatBuilder = new StringBuilder();
        mFormatter = new Formatter(formatBuilder, Locale.getDefault());

        int totalSeconds = timeMs % 60;
        int totalMinutes = timeMs / 60 % 60;
        int totalHours = timeMs / 3600;

        formatBuilder.setLength(0);
        if (totalHours > 0) {
            return mFormatter.format("%d:%02d:%02d", totalHours, totalMinutes, totalSeconds).toString();
        } else {
            return mFormatter.format("%d:%02d", totalMinutes, totalSeconds).toString();
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Any non-zero value of the global setting counts as on; a missing setting defaults to 0,
        // i.e. off.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static float pixelsToSp(float px) {
        // Uses the system display metrics, not an app context; scaledDensity includes the user's
        // font scale.
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static int spToPixels(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static int convertDpToPixels(float dp) {
        // Zero returns 0 without a lookup; other values are truncated toward zero after scaling.
        return dp == 0 ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getFocusBorderThickness() {
        // The theme value is read as a percent of screen width; no theme or no value gives 0.
        return ConfigurationManager.getTheme().
                map(Theme::getFocusBorderThickness).
                map(Utils::percentFromScreenWidth)
                .orElse(0);
    }

    public static int percentFromScreenWidth(float percent) {
        // Truncates, e.g. a 1080-pixel width at 2.5 percent gives 27.
        double value = App.getInstance().getDeviceSize().x * (percent / 100.0);
        return (int) value;
    }

    public static int percentFromScreenHeight(float percent) {
        double value = App.getInstance().getDeviceSize().y * (percent / 100.0);
        return (int) value;
    }

    public static int pointToPixels(float points) {
        float dpi = Resources.getSystem().getDisplayMetrics().density;
        // Halves the points, multiplies by density, then converts the result as dp, which applies
        // density again: with density 2, 10 points become 10 dp and then 20 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (points / 2) * dpi, Resources.getSystem().getDisplayMetrics());
    }

    public static int getDrawableResId(final Context context, final String name) {
        // A result of 0 means no drawable of that name exists in the app package.
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Drawable getDrawableByName(final Context context, final String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return null;
        }
        final int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        if (resId != 0) {
            // Context.getDrawable exists from Lollipop on; older API levels fall back to the
            // Resources call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return context.getDrawable(resId);
            } else {
                return context.getResources().getDrawable(resId);
            }
        } else {
            return null;
        }
    }

    public static int getStringResId(final Context context, final String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static String getStringByName(final Context context, final String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return "";
        }

        // A name holding "::" is looked up with every "::" removed, e.g. "::app_name" looks up
        // app_name, and the stripped name is shown when no such string exists; other names come
        // back as given.
        if (!TextUtils.isEmpty(name) && name.contains("::")) {
            final int resId = getStringResId(context, name.replaceAll("::", ""));
            return resId == 0 ? name.replaceAll("::", "") : context.getString(resId);
        } else if (!TextUtils.isEmpty(name)) {
            return name.replaceAll("::", "");
        }

        return "";
    }

    public static void setBackground(final android.content.Context context, final View view, final String backgroundName) {
        // An empty or blank name clears the background to transparent; backgroundName must not be
        // null.
        if (backgroundName.trim().length() == 0) {
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Drawable[] arrayDrawable;
            // Both branches build two layers so the TransitionDrawable has a start and an end
            // state; for a color the layers are two separate ColorDrawables of the same color.
            if (backgroundName.startsWith("#")) {
                final ColorDrawable color = new ColorDrawable(parseColor(backgroundName));
                arrayDrawable = new ColorDrawable[]{color, new ColorDrawable(parseColor(backgroundName))};
            } else {
                Drawable drawable = Utils.getDrawableByName(context, backgroundName);
                if (drawable == null) {
                    // An unknown name gives a transparent background, still in two layers.
                    drawable = new ColorDrawable(Color.TRANSPARENT);
                }
                // The second layer comes from the constant state and is mutated, so changes to it
                // don't reach the first layer, which is the drawable the lookup returned.
                arrayDrawable = new Drawable[]{drawable, drawable.getConstantState().newDrawable().mutate()};
            }
            final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            view.setBackground(transitionDrawable);
        }
    }

    public static int parseColor(final String colorString) {
        // Empty gives transparent; with the RRGGBBAA flag set, strings go to parseRGBAColor,
        // otherwise Color.parseColor reads #RRGGBB or #AARRGGBB with alpha first.
        if (TextUtils.isEmpty(colorString)) {
            return Color.TRANSPARENT;
        } else if (Common.IS_USE_RRGGBBAA_COLOR_SCHEME) {
            return parseRGBAColor(colorString);
        }

        return Color.parseColor(colorString);
    }

    @SuppressWarnings("SameParameterValue")
    public static int parseColor(final String colorString, final int defaultColor) {
        // Works like parseColor except that an empty string returns defaultColor instead of
        // transparent.
        if (TextUtils.isEmpty(colorString)) {
            return defaultColor;
        } else if (Common.IS_USE_RRGGBBAA_COLOR_SCHEME) {
            return parseRGBAColor(colorString);
        }

        return Color.parseColor(colorString);
    }

    public static int parseRGBAColor(final String colorString) {
        // Every "#" is removed and the rest is read as hex; a non-hex string makes parseLong throw
        // NumberFormatException.
        final String processString = colorString.trim().replaceAll("#", "");
        final long colorValue = Long.parseLong(processString, 16);
        int colorStringLength = processString.length();

        // Lengths over 8 take the eight-digit branch; among shorter strings only 3 and 6 digits
        // are accepted, and any other length throws.
        if (colorStringLength > 8) {
            colorStringLength = processString.substring(0, 8).length();
        } else {
            colorStringLength = processString.length();
        }

        switch (colorStringLength) {
            case 3:
                // Each hex digit is widened by multiplying by 17, e.g. "F0A" gives red 255, green
                // 0, blue 170.
                return Color.rgb(
                        (int) (((colorValue & 0xF00) >> 8) * 17),
                        (int) (((colorValue & 0xF0) / 16) * 17),
                        (int) (((colorValue % 16) * 17)));
            case 6:
                return Color.rgb(
                        (int) ((colorValue >> 16) & 0xFF), /* Red */
                        (int) ((colorValue >> 8) & 0xFF), /* Green */
                        (int) ((colorValue & 0xFF)) /* Blue */);
            case 8:
                // Alpha comes last in the string, e.g. "FF000080" is red 255, green 0, blue 0 with
                // alpha 128.
                return Color.argb(
                        (int) (colorValue & 0xFF), /* Alpha */
                        (int) ((colorValue >> 24) & 0xFF), /* Red */
                        (int) ((colorValue >> 16) & 0xFF), /* Green */
                        (int) ((colorValue >> 8) & 0xFF) /* Blue */);
            default:
                throw new IllegalArgumentException("Unknown color");
        }
    }

    /**
     * Accepts only six hex digits once "#" is removed; alpha runs from 0 to 1 and is rounded onto
     * 0-255, e.g. 0.5 gives 128.
     */
    public static int parseColorWithAlpha(final String colorString, final float alpha) {
        if (TextUtils.isEmpty(colorString)) {
            return Color.TRANSPARENT;
        } else if (colorString.trim().replaceAll("#", "").length() != 6) {
            throw new IllegalArgumentException("Unknown color: " + colorString + ". Supported format are: #RRGGBB");
        }

        final int alphaValue = Math.round(alpha * 255.0f),
                parsedColor = Color.parseColor(colorString);

        return Color.argb(alphaValue, Color.red(parsedColor), Color.green(parsedColor), Color.blue(parsedColor));
    }

    public static int adjustAlpha(@ColorInt int color, float factor) {
        // Scales the color's existing alpha and rounds, so 255 with factor 0.5 gives 128.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public static int replaceAlpha(@ColorInt int color, float alpha) {
        // Sets alpha outright and truncates, so 0.5 gives 127 here, against 128 in
        // parseColorWithAlpha.
        return Color.argb((int) (alpha * 255.0f), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static boolean isDark(@ColorInt int color) {
        // Relative luminance runs from 0 to 1, and anything under half counts as dark.
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * Callback that receives the link string of a tapped span.
     */
    public interface OnClickSpannableListener {
        void onClickSpannableLink(String link);
    }

    // Blur is disabled on all devices; the RenderScript check is still evaluated.
    @SuppressWarnings("ALL")
    public static boolean isEnabledBlur() {
        return isSupportRenderScript() && false;
    }

    private static boolean isSupportRenderScript() {
        // Before Lollipop only the single primary ABI is known; later levels list every supported
        // ABI, and one match against the list below is enough.
        List<String> archs = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            archs.add(Build.CPU_ABI);
        } else {
            Collections.addAll(archs, Build.SUPPORTED_ABIS);
        }

        return archs.contains("x86") || archs.contains("x86_64") ||
                archs.contains("mips") ||
                archs.contains("arm64-v8a") || archs.contains("armeabi-v7a");
    }

    public static void startActivity(@Nullable Context context, @Nullable Intent intent) {
        // A null context or intent makes the call do nothing.
        if (context == null || intent == null) {
            return;
        }

        // FLAG_ACTIVITY_NEW_TASK is added only when the context is not an Activity, keeping any
        // flags the intent already had.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Timber.tag("Activity").e("Unable to Start Activity");
        }
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Reads the platform's status_bar_height dimension; a missing resource leaves 0.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void applyFont(TextView textView, FontManager.Font font, int colorAttr) {
        // Unlike the overloads below, this one has no null guard and applies the given color
        // instead of the font's own color.
        textView.setTypeface(font.getTypeFace());
        // The one-argument setTextSize treats the font size as sp.
        textView.setTextSize(font.getSize());
        textView.setTextColor(colorAttr);
    }

    public static void applyFont(TextView textView, FontManager.Font font) {
        if (textView == null || font == null) {
            return;
        }
        textView.setTypeface(font.getTypeFace());
        textView.setTextSize(font.getSize());
        textView.setTextColor(font.getColor());
    }

    public static void applyFontWithSize(TextView textView, FontManager.Font font, int size) {
        if (textView == null || font == null) {
            return;
        }
        textView.setTypeface(font.getTypeFace());
        textView.setTextSize(size);
        textView.setTextColor(font.getColor());
    }

    public static void applyFontWithScaleFactor(TextView textView, FontManager.Font font, float scaleFactor) {
        if (textView == null || font == null) {
            return;
        }
        textView.setTypeface(font.getTypeFace());
        // Scales the font's size, e.g. 16 with 1.5 gives 24 sp.
        textView.setTextSize(font.getSize() * scaleFactor);
        textView.setTextColor(font.getColor());
    }

    public static void applyFontWithMinimumScaleFactor(TextView textView, FontManager.Font font, float scaleFactor) {
        if (textView == null || font == null) {
            return;
        }
        textView.setTypeface(font.getTypeFace());
        // Auto-size then runs from the font size times scaleFactor, truncated, up to the font size
        // itself, in dp steps of 2.
        textView.setTextColor(font.getColor());
           /*
            * From documentation:
            *
            * The stepGranularity parameter can be used to improve performance. A coarser granularity
            * requires fewer steps to calculate an appropriate font size and which will require fewer
            * measurement passes. The default and minimal value is 1 representing a 1px step. To retain
            * pixel-perfect precision, use 1 (the default).
            */
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, (int) (font.getSize() * scaleFactor),
                font.getSize(), 2,
                TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void applyFontWithMaximumScaleFactor(TextView textView, FontManager.Font font, float scaleFactor) {
        if (textView == null || font == null) {
            return;
        }

        textView.setTypeface(font.getTypeFace());
        textView.setTextColor(font.getColor());

        int maximumSize = (int) (font.getSize() * scaleFactor);
        // The lower bound is 8 unless the maximum is 8 or less, in which case it is one below the
        // maximum so the range stays ordered: size 12 at 1.5 gives 8 to 18, and size 10 at 0.5
        // gives 4 to 5.
        int minimumSize = maximumSize <= 8
                ? maximumSize - 1
                : 8;
        /*
        * From documentation:
        *
        * The stepGranularity parameter can be used to improve performance. A coarser granularity
        * requires fewer steps to calculate an appropriate font size and which will require fewer
        * measurement passes. The default and minimal value is 1 representing a 1px step. To retain
        * pixel-perfect precision, use 1 (the default).
        */
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView,
                minimumSize,
                maximumSize,
                2,
                TypedValue.COMPLEX_UNIT_DIP);
    }

    public static String convertAllWordsToUpperCase(String text) {
        try {
            // Splits on single spaces, so runs of spaces yield empty pieces, which are dropped;
            // each kept word gets its first character uppercased and a trailing space, e.g. "hello
            // world" becomes "Hello World ".
            String[] arr = text.split(" ");
            StringBuilder stringBuffer = new StringBuilder();

            for (String s : arr) {
                if (s != null && s.length() > 0) {
                    stringBuffer.append(String.valueOf(s.charAt(0)).toUpperCase());
                    stringBuffer.append(s.substring(1));
                    stringBuffer.append(" ");
                }
            }
            return stringBuffer.toString();
        } catch (StringIndexOutOfBoundsException e) {
            return text;
        }
    }

    public static void showKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This call toggles rather than shows, so it can hide a keyboard that is already up.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides through the view's window token, so the view needs to be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static SpannableStringBuilder makeSpannableDetailsText(Post post) {
        // Takes only the first package of the post; the whole result is then tinted with the
        // theme's details color.
        FontManager.Font primarySpanFont = App.graph().fontManager().getPrimaryFont(),
                secondarySpanFont = App.graph().fontManager().getSecondaryFont();
        // Sizes are worked out in dp and converted to pixels, e.g. a primary font of 16 gives a 20
        // dp title and a secondary font of 15 gives a 12 dp body.
        int primaryFontSizeInPixels = Utils.convertDpToPixels(primarySpanFont.getSize() * 1.25f),
                secondaryFontSizeInPixels = Utils.convertDpToPixels(secondarySpanFont.getSize() * 0.8f);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (post != null && post.getPackages().size() > 0 && post.getPackages().get(0) != null) {
            CODESContentObject contentObject = post.getPackages().get(0);
            //User-generated videos don't show the title
            boolean isUserGeneratedVideo = ObjectType.VIDEO.isTypeFor(contentObject) && contentObject.isUserGenerated();

            switch (contentObject.getType()) {
                case VIDEO:
                case COLLECTION:
                case SHOW:
                case PLAYLIST:
                case BOOK:
                case IMAGE:
                    if (!TextUtils.isEmpty(contentObject.getName()) && !isUserGeneratedVideo) {
                        applySpannable(spannableStringBuilder, contentObject.getName() + "\n", primarySpanFont.getTypeFace(), primaryFontSizeInPixels);
                    }
                    // Brief wins over description, and only one of the two is appended.
                    if (!TextUtils.isEmpty(contentObject.getBrief())) {
                        applySpannable(spannableStringBuilder, contentObject.getBrief(), secondarySpanFont.getTypeFace(), secondaryFontSizeInPixels);
                    } else if (!TextUtils.isEmpty(contentObject.getDescription())) {
                        applySpannable(spannableStringBuilder, contentObject.getDescription(), secondarySpanFont.getTypeFace(), secondaryFontSizeInPixels);
                    }
                    break;
                case LINK:
                    // LINK objects are cast to Link; the URL's authority line comes first, in the
                    // secondary font.
                    Link link = ((Link) contentObject);
                    if (!TextUtils.isEmpty(link.getLinkUrl())) {
                        Uri linkUri = Uri.parse(link.getLinkUrl());

                        if (linkUri != null && !TextUtils.isEmpty(linkUri.getAuthority())) {
                            applySpannable(spannableStringBuilder, linkUri.getAuthority() + "\n", secondarySpanFont.getTypeFace(), secondaryFontSizeInPixels);
                        }
                    }

                    // The text falls back from name to description to brief; when all three are
                    // empty, nothing follows the authority line.
                    String textToShow = link.getName();

                    if (!TextUtils.isEmpty(contentObject.getName())) {
                        textToShow = contentObject.getName();
                    } else if (!TextUtils.isEmpty(contentObject.getDescription())) {
                        textToShow = contentObject.getDescription();
                    } else if (!TextUtils.isEmpty(contentObject.getBrief())) {
                        textToShow = contentObject.getBrief();
                    }

                    if (!TextUtils.isEmpty(textToShow)) {
                        applySpannable(spannableStringBuilder, textToShow, primarySpanFont.getTypeFace(), primaryFontSizeInPixels);
                    }
                    break;
            }
        }

        // Without a theme the color is 0, which is fully transparent.
        int packageDetailsTextColor = ConfigurationManager.getTheme()
                .map(Theme::getFeedCellPackageDetailsTextColor)
                .orElse(0);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(packageDetailsTextColor), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    private static void applySpannable(android.text.SpannableStringBuilder spannableStringBuilder, String textToAppend, Typeface typeface, int textSize) {
        // Start is taken before appending, so both spans cover only the new text; the size span is
        // in absolute pixels.
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append(textToAppend);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(textSize), start, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new CustomTypeFaceSpan(typeface), start, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Nullable
    public static String validateLink(String webURL) {
        if (TextUtils.isEmpty(webURL)) {
            Timber.w("Can't generate preview for empty link");
            return null;
        }

        if (!URLUtil.isNetworkUrl(webURL))
            webURL = "http://" + webURL;

        // If the pattern still fails, one retry appends ".com", and if that fails too the result
        // is null.
        if (!Patterns.WEB_URL.matcher(webURL).matches()) {
            String additionWebURL = webURL + ".com";

            if (!Patterns.WEB_URL.matcher(additionWebURL).matches()) {
                Timber.w("Can't generate preview for link %1$s with .com", webURL);
                return null;
            } else {
                webURL = additionWebURL;
            }
        }

        Uri webUri = Uri.parse(webURL);
        String authority = webUri.getAuthority();

        if (TextUtils.isEmpty(authority)) {
            Timber.w("Can't generate preview for link %1$s", webURL);
            return null;
        }

        //Adding www. if there is no www
        return !authority.startsWith("www") ? webUri.buildUpon().authority("www." + authority).toString() : webURL;
    }

    public static int parseIntValue(String number, int defaultValue) {
        // Only plain digit strings are parsed; a sign, space or decimal point gives the default,
        // e.g. "-5" returns defaultValue.
        return !TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number) ? Integer.parseInt(number) : defaultValue;
    }

    public static long parseLongValue(String number, long defaultValue) {
        return !TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number) ? Long.parseLong(number) : defaultValue;
    }

    public static float parseFloatValue(String number, float defaultValue) {
        // Unlike the int and long parsers, this one accepts signs and decimals; a parse error is
        // logged and the default is returned.
        if (!TextUtils.isEmpty(number)) {
            try {
                return Float.parseFloat(number);
            } catch (NumberFormatException ex) {
                Timber.e("Error parsing float: %s", number);
            }
        }

        return defaultValue;
    }

    public static Post copy(Post post) {
        // Copies by a JSON round trip through the app's Gson setup, so the copy holds only what
        // that Gson writes and reads back.
        Gson gson = GsonFactory.createGson();

        String postString = gson.toJson(post);
        return gson.fromJson(postString, Post.class);
    }

    public static Comment copy(Comment post) {
        Gson gson = GsonFactory.createGson();

        String postString = gson.toJson(post);
        return gson.fromJson(postString, Comment.class);
    }

    public static String getFileExtension(final String fileName) {
        // Spaces become %20 before the URL-based lookup, e.g. "my file.pdf" becomes
        // "my%20file.pdf"; null gives null.
        if (fileName != null)
            return MimeTypeMap.getFileExtensionFromUrl(fileName.replaceAll(" ", "%20"));
        return null;
    }

    public static int getProgressFromGamification(Optional<Gamification> gamification) {
        // Each piece is parsed leniently and defaults to 0 when it is absent or not plain digits.
        int points = gamification.map(Gamification::getPoints)
                .map(point -> parseIntValue(point, 0))
                .orElse(0);
        int levelBottomPoints = gamification.map(Gamification::getLevel)
                .map(Level::getPointsBottom)
                .map(pointBottom -> parseIntValue(pointBottom, 0))
                .orElse(0);

        // Progress is the points above the level bottom divided by the top-to-bottom span, clamped
        // to 0..1 and truncated to a percent: points 150, bottom 100 and top 300 give 50/200, i.e.
        // 25.
        int progress = gamification.map(Gamification::getLevel)
                .map(Level::getPointsTop)
                .map(pointsTop -> parseLongValue(pointsTop, 0L))
                .map(pointsTop -> pointsTop - levelBottomPoints)
                .map(pointsTopMinusBottomPoints -> calculateProgress(points, levelBottomPoints, pointsTopMinusBottomPoints))
                .map(localProgress -> (localProgress < 0) ? 0f : localProgress)
                .map(localProgress -> (localProgress > 1) ? 1f : localProgress)
                .map(localProgress -> (int) (localProgress * 100))
                .orElse(0);

        return progress;
    }

    private static float calculateProgress(int points, int levelBottomPoints, float levelTopPoints) {
        // Points below the bottom, or a span of zero or less, give 0; levelTopPoints holds the
        // span here, not the top.
        float progress = (float) (points - levelBottomPoints);
        if (progress < 0 || levelTopPoints <= 0)
            return 0;

        return (progress / levelTopPoints) * 1f;
    }
}
