/*
 * Builds display text and styled spans for the app's UI, and signs media request URLs. The create*
 * helpers embed small JSON tokens in plain text, and makeSpannable later finds those
 * brace-delimited tokens and turns each into a clickable, styled span, so both sides must use the
 * same PARAM_ key names. getHeaderDetails stacks a title, details, description and metadata block
 * by chaining applySpan through a running offset. getSignedMediaUrl handles URLs whose first path
 * segment is "getmedia": it merges their query with default parameters, sorts them by key,
 * rebuilds the query and appends an HMAC-SHA256 "sign" value.
 */
package com.prinorix.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.BaseNameItem;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.CountryItem;
import com.prinorix.entity.Meta;
import com.prinorix.entity.MetaItem;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.entity.social.HashTag;
import com.prinorix.entity.social.Link;
import com.prinorix.helpers.json.JSONException;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.manager.configuration.Network;
import com.prinorix.network.request.RequestPrototype;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java8.util.Optional;
import java8.util.stream.Collector;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Holds only constants and static helpers, so calls share no mutable state apart from what the
 * font manager and assets hold.
 */
public class StringUtils {
    /**
     * These JSON keys are written by the create* token builders and read back by makeSpannable, so
     * renaming one side breaks the other.
     */
    private static final String PARAM_TEXT = "text";
    private static final String DISPLAY_DATE = "date";
    private static final String PARAM_LINK = "link";
    private static final String PARAM_STYLE = "style";
    private static final String PARAM_SIZE = "size";
    private static final String PARAM_DISPLAY = "display";
    private static final String STYLE_SUBTITLE = "subtitle";
    private static final String WEIGHT_BOLD = "bold";
    private static final String WEIGHT_ITALIC = "italic";
    private static final String PARAM_WEIGHT = "weight";
    private static final String SIZE_PRIMARY = "primary";
    private static final String SIZE_SECONDARY = "secondary";
    private static final String SIZE_NAV = "nav";
    private static final String SIZE_ERROR = "error";
    private static final String DELIMITER = ", ";
    /**
     * Default cap for toCommaSeparatedString, so a seventh name and any after it are dropped.
     */
    private static final int MAX_COMMA_SEPARATED_OBJECTS = 6;
    /**
     * The same algorithm name is used for Mac.getInstance and for the SecretKeySpec, so the key
     * and the Mac agree.
     */
    private static final String HMAC_SHA_256 = "HmacSHA256";

    /**
     * Descriptions longer than this are passed to Common.truncateString by getHeaderDetails.
     */
    public static final int MAX_DESCRIPTION_LENGHT = 255;
    /**
     * getSignedMediaUrl signs a URL only when its first path segment equals this value.
     */
    public static final String GETMEDIA_REQUEST_ID = "getmedia";

    public static String createHashTagBody(HashTag hashTag) {
        JSONObject json = new JSONObject();
        json.put(PARAM_TEXT, hashTag.getName());
        json.put(PARAM_LINK, "hashtag" + "://" + hashTag.getId());
        return String.format("%1$s\n%2$s posts", json.toString(), hashTag.getChildren());
    }

    /**
     * makeSpannable maps weight "bold" to the primary typeface and size "primary" to the primary
     * font size times fontFactor, so the nickname stands out above the plain bio.
     */
    public static String createBiography(String nickName, String bio) {
        JSONObject json = new JSONObject();
        json.put(PARAM_TEXT, nickName);
        json.put(PARAM_WEIGHT, WEIGHT_BOLD);
        json.put(PARAM_SIZE, SIZE_PRIMARY);
        return String.format("%1$s\n%2$s", json.toString(), bio);
    }

    /**
     * The " | " separator is part of the token text, so it also gets the subtitle styling: 70%
     * alpha colour and the error-font typeface.
     */
    public static String createCategory(String text, String collectionId) {
        JSONObject json = new JSONObject();
        json.put(PARAM_TEXT, " | " + text);
        json.put(PARAM_LINK, "category://" + collectionId);
        json.put(PARAM_STYLE, STYLE_SUBTITLE);
        return json.toString();
    }

    /**
     * The bold tag opens inside the second argument and closes after the date. A body that already
     * holds the repost marker is replaced by an empty string, so reposting a repost does not
     * repeat the quoted header. Example: ("ann", "today", "hi") gives "ann", a blank line,
     * "<b>Reposting from today:</b>", and then "hi" in quotes.
     */
    public static String createRePostBody(String username, String date, String body) {
        return String.format("%1$s%2$s %3$s:</b>\n\"%4$s\"",
                username, "\n\n<b>Reposting from", date, body.contains("\n\n<b>Reposting from") ? "" : body);
    }

    public static Spanned createBodyForLinkPreview(Link link) {
        if (link == null) {
            return new SpannableString("");
        }

        // getAuthority can return null, for example for a URL without a host. TextUtils.isEmpty
        // treats null as empty, so the domain line is then left out.
        String domain = Uri.parse(link.getLinkUrl()).getAuthority();
        String domainTxt = !TextUtils.isEmpty(domain) ? domain + "\n" : "";
        // The result holds no brace tokens, so makeSpannable passes it whole through its final
        // Html.fromHtml step. It gets black as the link colour and no click listener.
        String bodyForHtml = String.format("%1$s<b>%2$s<b/>", domainTxt, link.getName());
        return makeSpannable(bodyForHtml, null, Color.BLACK);
    }

    /**
     * Case-insensitive lookup. A null search string returns false without comparing, null elements
     * never match, and a null array throws NullPointerException in the loop.
     */
    public static boolean contains(String[] strings, final String string) {

        for (String current : strings) {
            if (string != null && string.equalsIgnoreCase(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes fontFactor 1, so named sizes use the font manager's sizes unscaled.
     */
    public static SpannableStringBuilder makeSpannable(String string, Utils.OnClickSpannableListener listener, int primaryColor) {
        return makeSpannable(string, 1, primaryColor, listener);
    }

    /**
     * Every "{...}" run in the input, whose quoted strings may hold braces, is parsed as a JSON
     * token with text, link, style, weight, size and display keys; a run that is not JSON stays
     * text. The text between tokens is passed through Html.fromHtml. Each token becomes one span,
     * and a single space is appended after every token.
     */
    public static SpannableStringBuilder makeSpannable(
            String string, float fontFactor, int color, Utils.OnClickSpannableListener listener) {

        Timber.d("spannable: %s", string);

        // Reset for each match, so it holds only the text since the previous token plus the new
        // replacement, not the whole output.
        StringBuffer sb = new StringBuffer();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Matches a '{', then any mix of characters that are not braces or quotes and of
        // double-quoted strings with backslash escapes, then '}'. Braces inside quoted values stay
        // part of the token, for example {"text":"a}b"}, but a nested object cannot match as a
        // whole.
        String patStr = "\\{(?:[^{}\"]|\"(?:[^\"\\\\]|\\\\.)*\")*\\}";
        Pattern pattern = Pattern.compile(patStr);

        //workaround for html conversion
        String ssbstring = string.replaceAll("\n", "<br/>");
        // Newlines become <br/> before matching because Html.fromHtml treats a raw newline as
        // whitespace. Newlines inside token text are rewritten as well.
        Matcher matcher = pattern.matcher(ssbstring);
        while (matcher.find()) {
            String jsonText;
            String text;
            String link;
            String style;
            String weight;
            String size;
            String display;

            // Clears the previous iteration's segment; otherwise earlier text would be converted
            // and appended a second time.
            sb.setLength(0);
            jsonText = matcher.group();
            JSONObject json;
            try {
                json = new JSONObject(jsonText);
            } catch (JSONException e) {
                // appendReplacement is not called for an unparsable run, so its raw text stays in
                // the pending region. The next appendReplacement or appendTail then copies it
                // literally as plain HTML text.
                continue;
            }
            text = json.optString(PARAM_TEXT);
            link = json.optString(PARAM_LINK);
            style = json.optString(PARAM_STYLE);
            weight = json.optString(PARAM_WEIGHT);
            size = json.optString(PARAM_SIZE);
            display = json.optString(PARAM_DISPLAY);

            // Only all-digit text is treated as epoch seconds. For example, "60" becomes 60000 ms
            // before TimeUtils.formatAsTimeAgo.
            if (DISPLAY_DATE.equals(display) && !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                long timestamp = TimeUnit.SECONDS.toMillis(Long.parseLong(text));
                text = TimeUtils.formatAsTimeAgo(timestamp);
            }

            // quoteReplacement stops '$' and '\' in the token text from being read as group
            // references. After this call, sb holds the text before the token followed by the
            // token's text.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
            // The preceding text and the token text are converted together, so any HTML inside the
            // token text is interpreted too.
            ssb.append(Html.fromHtml(sb.toString()));

            // Marks the last text.length() characters as the token. For example, a builder of
            // length 20 after appending 5-character text gives start 15.
            final int start = ssb.length() - text.length();
            String finalLink = link;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A click reaches the listener only when a listener was supplied. The span
                    // keeps its styling either way.
                    if (finalLink != null) {
                        if (listener != null) {
                            listener.onClickSpannableLink(finalLink);
                        }
                    }
                }

                // Called on each draw, so the fonts are looked up from the font manager at draw
                // time, not when the span was built. Subtitle tokens get the primary colour at 0.7
                // alpha and no size change. Other tokens use the caller's colour when linked and
                // the primary font colour when not.
                @Override
                public void updateDrawState(TextPaint paint) {
                    FontManager.Font primaryFont =
                            App.graph().fontManager().getPrimaryFont();
                    FontManager.Font secondaryFont =
                            App.graph().fontManager().getSecondaryFont();
                    FontManager.Font navTitleFont =
                            App.graph().fontManager().getNavTitleFont();
                    FontManager.Font errorFont =
                            App.graph().fontManager().getErrorFont();

                    if (STYLE_SUBTITLE.equals(style)) {
                        float alpha = 0.7f;
                        paint.setColor(Utils.adjustAlpha(primaryFont.getColor(), alpha));
                    } else {
                        if (!TextUtils.isEmpty(finalLink)) {
                            paint.setColor(color);
                        } else {
                            paint.setColor(primaryFont.getColor());
                        }
                        // An all-digit size is used as a raw paint size in pixels, for example
                        // "18" gives 18f. Named sizes multiply the font size by fontFactor and
                        // pass it through Utils.convertDpToPixels. An unknown name leaves the
                        // paint size untouched, and a missing size falls back to the secondary
                        // font.
                        if (!TextUtils.isEmpty(size)) {
                            if (TextUtils.isDigitsOnly(size)) {
                                paint.setTextSize(Float.parseFloat(size));
                            } else if (SIZE_PRIMARY.equals(size)) {
                                final float value = Utils.convertDpToPixels(primaryFont.getSize() * fontFactor);
                                paint.setTextSize(value);
                            } else if (SIZE_SECONDARY.equals(size)) {
                                final float value = Utils.convertDpToPixels(secondaryFont.getSize() * fontFactor);
                                paint.setTextSize(value);
                            } else if (SIZE_NAV.equals(size)) {
                                final float value = Utils.convertDpToPixels(navTitleFont.getSize() * fontFactor);
                                paint.setTextSize(value);
                            } else if (SIZE_ERROR.equals(size)) {
                                final float value = Utils.convertDpToPixels(errorFont.getSize() * fontFactor);
                                paint.setTextSize(value);
                            }
                        } else {
                            final float value = Utils.convertDpToPixels(secondaryFont.getSize() * fontFactor);
                            paint.setTextSize(value);
                        }
                    }
                }
            };
            // The span ends at the current length, so the space appended after the token is not
            // clickable.
            ssb.setSpan(clickableSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Subtitle tokens take the error font's typeface. Otherwise "bold" or a missing weight
            // picks primary, "italic" picks primary italic, and any other value picks secondary.
            if (STYLE_SUBTITLE.equals(style)) {
                final FontManager.Font errorFont =
                        App.graph().fontManager().getErrorFont();
                ssb.setSpan(new CustomTypeFaceSpan(errorFont), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                final FontManager.Font primaryFont =
                        App.graph().fontManager().getPrimaryFont();
                final FontManager.Font primaryItalicFont =
                        App.graph().fontManager().getPrimaryItalicFont();
                final FontManager.Font secondaryFont =
                        App.graph().fontManager().getSecondaryFont();
                FontManager.Font font;
                if (!TextUtils.isEmpty(weight)) {
                    if (WEIGHT_BOLD.equals(weight)) {
                        font = primaryFont;
                    } else if (WEIGHT_ITALIC.equals(weight)) {
                        font = primaryItalicFont;
                    } else {
                        font = secondaryFont;
                    }
                } else {
                    font = primaryFont;
                }
                ssb.setSpan(new CustomTypeFaceSpan(font), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Separates each token from whatever follows, including the next token; the exclusive
            // spans leave this space unstyled.
            ssb.append(" ");
        }

        // Whatever follows the last replaced token is converted here, including any brace runs
        // that failed to parse. When nothing matched, the whole input is converted in this step.
        sb.setLength(0);
        matcher.appendTail(sb);
        ssb.append(Html.fromHtml(sb.toString()));

        return ssb;
    }

    /**
     * Uppercases the first character and lowercases the rest using the default locale, for example
     * "tV SHOW" becomes "Tv show". Null or empty input gives "".
     */
    public static String capitalize(String type) {
        if (TextUtils.isEmpty(type))
            return "";

        return String.valueOf(type.charAt(0)).toUpperCase() +
                type.substring(1).toLowerCase();
    }

    /**
     * True only when a is non-blank and matches b ignoring case, so ("  ", "  ") is false while
     * ("Pg", "PG") is true.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a != null && a.trim().length() != 0 && a.equalsIgnoreCase(b);
    }

    /**
     * Joins segments with " / ": "LIVE" or the formatted duration, up to six origin countries,
     * year, rating, "(CC)" and, on request, the meta language. An example result is "LIVE / 2020 /
     * PG / (CC)". The duration is cast to int before formatting.
     */
    public static CharSequence getVideoMetaInfo(Video video, boolean showLanguage) {
        StringBuilder metaInfo = new StringBuilder();
        if (video.isLive()) {
            metaInfo.append("LIVE");
        } else {
            metaInfo.append(Utils.stringForTime((int) video.getDuration()));
        }

        List<CountryItem> originCountry = video.getOriginCountry();
        if (originCountry != null && !originCountry.isEmpty()) {
            metaInfo.append(" / ");
            metaInfo.append(Common.truncateString(toCommaSeparatedString(originCountry), 30));
        }

        if (video.getYear() != null && video.getYear().length() > 0) {
            metaInfo.append(" / ");
            metaInfo.append(Common.truncateString(video.getYear(), 30));
        }

        // The MPAA rating wins; the TV rating is shown only when the MPAA value is null or empty.
        if (video.getMpaaRating() != null && video.getMpaaRating().length() > 0) {
            metaInfo.append(" / ");
            metaInfo.append(Common.truncateString(video.getMpaaRating(), 30));
        } else if (video.getTvRating() != null && video.getTvRating().length() > 0) {
            metaInfo.append(" / ");
            metaInfo.append(Common.truncateString(video.getTvRating(), 30));
        }

        if (video.getCaptions() != null && video.getCaptions().size() > 0) {
            metaInfo.append(" / (CC)");
        }

        Meta meta = video.getMeta();
        if (showLanguage && meta != null && meta.getLanguage() != null && meta.getLanguage().length() > 0) {
            metaInfo.append(" / " + meta.getLanguage());
        }

        return metaInfo;
    }

    /**
     * SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the start take the typeface, but not text
     * added at the end.
     */
    public static SpannableString hintWithDifferentFont(Typeface font, String hint) {
        CustomTypeFaceSpan typefaceSpan = new CustomTypeFaceSpan(font);
        SpannableString ss = new SpannableString(hint);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * The input is an int, so the fraction-digit limit never applies; only grouping changes by
     * locale, for example 1234567 becomes "1,234,567" under US English.
     */
    public static String formattedAsNumber(int number) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMaximumFractionDigits(3);
        return format.format(number);
    }

    /**
     * Builds up to four blocks in this order: name, type-specific details, description, and, for
     * videos only, genre/cast/director lines. Each block is styled separately and set apart by a
     * blank line.
     */
    public static Spannable getHeaderDetails(Context context,
                                             CODESContentObject item,
                                             FontManager.Font primaryFont,
                                             FontManager.Font secondaryFont,
                                             boolean isImageAvailable) {
        if (item == null) {
            return new SpannableString("");
        }

        String name = item.getName() != null ? item.getName() : "";
        String description = item.getDescription();

        StringBuilder detailsBuilder = new StringBuilder();
        StringBuilder descriptionBuilder = new StringBuilder();
        StringBuilder metaBuilder = new StringBuilder();

        // Types without a case leave the details empty. A null type throws NullPointerException
        // from the enum switch.
        switch (item.getType()) {
            case VIDEO:
                Video video = (Video) item;
                detailsForVideo(video, detailsBuilder);
                metaBuilder.append(getHeaderSubtitle(context, video.getMeta()));
                break;
            case SHOW:
                detailsForShow(context, (Show) item, detailsBuilder);
                break;
            case PLAYLIST:
                detailsForPlaylist(context, (CODESPlaylist) item, detailsBuilder);
                break;
            case COLLECTION:
                detailsForCollection(context, (Collection) item, detailsBuilder);
                break;
        }

        if (description != null && description.length() > MAX_DESCRIPTION_LENGHT) {
            description = Common.truncateString(description, MAX_DESCRIPTION_LENGHT);
        }

        if (!TextUtils.isEmpty(description))
            descriptionBuilder.append(description);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The detail size is converted to pixels here. The title size stays in the font manager's
        // units until it is adjusted and converted at titleSizePx.
        final int detailSize = Utils.convertDpToPixels(secondaryFont.getSize());
        int titleSize = primaryFont.getSize();

        // shrink large titles
        if (name.length() > 40) {
            // Longer names get smaller titles. For example, with a primary size of 24, a
            // 25-character name gives 18 and a 45-character name gives 6, which the clamp below
            // raises to 12.
            titleSize = titleSize - 18;
        } else if (name.length() > 30) {
            titleSize = titleSize - 12;
        } else if (name.length() > 20) {
            titleSize = titleSize - 6;
        }

        // keep a reasonable minimum
        if (titleSize < 12) {
            titleSize = 12;
        }

        int primaryFontColor = primaryFont.getColor();
        // Over an image the base colour becomes black, and the faded detail colours are derived
        // from black too.
        if (isImageAvailable) {
            primaryFontColor = Color.BLACK;
        }

        final int titleSizePx = Utils.convertDpToPixels(titleSize);
        // Each call returns the new end offset, so an empty block adds nothing and no separator.
        // When the name is empty the details start at offset 0, with no leading blank line.
        int offset = applySpan(primaryFont.getTypeFace(), titleSizePx, primaryFontColor, name, spannableStringBuilder, 0);
        offset = applySpan(secondaryFont.getTypeFace(), detailSize, Utils.adjustAlpha(primaryFontColor, 0.6f), detailsBuilder, spannableStringBuilder, offset);
        offset = applySpan(primaryFont.getTypeFace(), detailSize, Utils.adjustAlpha(primaryFontColor, 0.7f), descriptionBuilder, spannableStringBuilder, offset);
        applySpan(secondaryFont.getTypeFace(), detailSize, Utils.adjustAlpha(primaryFontColor, 0.6f), metaBuilder, spannableStringBuilder, offset);

        return spannableStringBuilder;
    }

    /**
     * The "\n\n" separator is appended after offset, so the spans also cover it and the blank line
     * takes the following block's size. With empty content, the builder and the offset are
     * returned unchanged.
     */
    private static int applySpan(Typeface font, int size, int color, CharSequence content, SpannableStringBuilder spannableStringBuilder, int offset) {
        if (!TextUtils.isEmpty(content)) {
            if (offset > 0) {
                spannableStringBuilder.append("\n\n");
            }

            spannableStringBuilder.append(content);
            spannableStringBuilder.setSpan(new CustomTypeFaceSpan(font),
                    offset, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(
                    new ForegroundColorSpan(color),
                    offset, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(
                    new AbsoluteSizeSpan(size),
                    offset, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            offset = spannableStringBuilder.length();
        }
        return offset;
    }

    /**
     * Genres, then actors, then directors, each as "Prompt: names" capped at 80. Unlike
     * getSubtitle, the order differs and the final newline is trimmed.
     */
    private static String getHeaderSubtitle(Context context, Meta meta) {
        if (context == null || meta == null) {
            return "";
        }

        StringBuilder subtitleBuilder = new StringBuilder();
        List<MetaItem> metaItems = meta.getCategories();
        if (metaItems != null && !metaItems.isEmpty()) {
            // The plural resource is chosen by item count, so one category reads as singular.
            addSubtitleItem(meta.getCategories(),
                    subtitleBuilder,
                    context.getResources().getQuantityString(R.plurals.plural_genres, metaItems.size()),
                    80);
        }

        // No emptiness check here, because addSubtitleItem skips null or empty lists itself.
        addSubtitleItem(meta.getActors(),
                subtitleBuilder,
                context.getString(R.string.starring),
                80);

        metaItems = meta.getDirectors();
        if (metaItems != null && !metaItems.isEmpty()) {
            addSubtitleItem(metaItems,
                    subtitleBuilder,
                    context.getResources().getQuantityString(R.plurals.plural_directors, metaItems.size()),
                    80);
        }

        return subtitleBuilder.toString().trim();
    }

    /**
     * Appends year, first origin country, minutes and "(CC)", separated by four spaces. For
     * example, a 5400-second video gives "2019    France    90 min     (CC)". The duration is
     * truncated to whole minutes.
     */
    private static void detailsForVideo(Video video, StringBuilder details) {
        final String year = video.getYear();

        if (!TextUtils.isEmpty(year)) {
            details.append(year);
            details.append("    ");
        }
        // Yields "" when the country list is null or empty, so no country segment is added.
        final String country = Optional.ofNullable(video)
                .map(Video::getOriginCountry)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .findFirst()
                .map(BaseNameItem::getName)
                .orElse("");
        if (!TextUtils.isEmpty(country)) {
            details.append(country);
            details.append("    ");
        }
        // No minutes segment is added when checkVideoType("linear") is true.
        if (!video.checkVideoType("linear")) {
            details.append(TimeUnit.SECONDS.toMinutes((long) video.getDuration()));
            details.append(" min    ");
        }
        if (video.getCaptions() != null && !video.getCaptions().isEmpty()) {
            details.append(" (CC)");
        }
    }

    /**
     * The count is written first. Exactly 1 takes the singular string, and 0 or more than 1 takes
     * the plural.
     */
    private static void detailsForShow(Context context, Show show, StringBuilder details) {
        final int childCount = show.getChildren();
        details.append(childCount);

        if (childCount == 1) {
            details.append(context.getString(R.string.episode));
        } else {
            details.append(context.getString(R.string.episodes));
        }
    }

    /**
     * Same count rule as shows, using the item strings.
     */
    private static void detailsForCollection(Context context, Collection collection, StringBuilder details) {
        final int childCount = collection.getChildren();
        details.append(childCount);

        if (childCount == 1) {
            details.append(context.getString(R.string.item));
        } else {
            details.append(context.getString(R.string.items));
        }
    }

    /**
     * Same count and item strings as collections.
     */
    private static void detailsForPlaylist(Context context, CODESPlaylist playlist, StringBuilder details) {
        final int childCount = playlist.getChildren();
        details.append(childCount);

        if (childCount == 1) {
            details.append(context.getString(R.string.item));
        } else {
            details.append(context.getString(R.string.items));
        }
    }

    /**
     * Directors, actors, then genres, each capped at 50. The trailing newline is kept, unlike
     * getHeaderSubtitle.
     */
    public static String getSubtitle(Context context, Meta meta) {
        if (context == null || meta == null) {
            return "";
        }
        StringBuilder subtitleBuilder = new StringBuilder();
        List<MetaItem> metaItems = meta.getDirectors();
        if (metaItems != null && !metaItems.isEmpty()) {
            addSubtitleItem(metaItems,
                    subtitleBuilder,
                    context.getResources().getQuantityString(R.plurals.plural_directors, metaItems.size()),
                    50);
        }

        addSubtitleItem(meta.getActors(),
                subtitleBuilder,
                context.getString(R.string.starring),
                50);

        metaItems = meta.getCategories();
        if (metaItems != null && !metaItems.isEmpty()) {
            addSubtitleItem(meta.getCategories(),
                    subtitleBuilder,
                    context.getResources().getQuantityString(R.plurals.plural_genres, metaItems.size()),
                    50);
        }

        return subtitleBuilder.toString();
    }

    /**
     * Adds nothing for a null or empty list. Otherwise it adds one line ending in "\n", so the
     * lines stack.
     */
    private static void addSubtitleItem(List<MetaItem> items, StringBuilder info, String prompt, int length) {
        if (items != null && !items.isEmpty()) {
            info.append(prompt);
            info.append(": ");
            info.append(Common.truncateString(StringUtils.toCommaSeparatedString(items), length));
            info.append("\n");
        }
    }

    public static String toCommaSeparatedString(List<? extends BaseNameItem> source) {
        return toCommaSeparatedString(source, MAX_COMMA_SEPARATED_OBJECTS);
    }

    /**
     * Takes the first maxObjects names, trims each and joins them with ", ". For example, [" A",
     * "B "] gives "A, B".
     */
    public static String toCommaSeparatedString(List<? extends BaseNameItem> source, int maxObjects) {
        return StreamSupport.stream(source)
                .limit(maxObjects)
                .map(BaseNameItem::getName)
                .map(String::trim)
                .collect(Collectors.joining(DELIMITER));
    }

    /**
     * True for null, empty and whitespace-only input.
     */
    public static boolean isEmpty(String input) {
        return (input == null || TextUtils.isEmpty(input.trim()));
    }

    /**
     * Reads and parses the asset on every call, producing a map from code to attribute map. It
     * returns null when the asset cannot be read.
     */
    private static final Map<String, HashMap<String, String>> getIsoLangs() {
        String json = null;
        try {
            InputStream is = App.getInstance().getApplicationContext().getAssets().open("language_map.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        TypeToken<HashMap<String, HashMap<String, String>>> token = new TypeToken<HashMap<String, HashMap<String, String>>>() {
        };
        return new Gson().fromJson(json, token.getType());
    }

    public static String getLanguageName(String iso) {
        if (iso == null) {
            return "";
        }
        // Uses at most the first two characters, so "en-US" looks up "en" and "e" looks up "e".
        String code = iso.substring(0, Math.min(2, iso.length()));

        HashMap<String, String> isoLang = StringUtils.getIsoLangs().get(code);

        // An unknown code returns the input unchanged, for example "xx-YY".
        return isoLang != null ? isoLang.get("name") : iso;
    }

    public static String getLanguageNativeName(String iso) {
        if (iso == null) {
            return "";
        }
        String code = iso.substring(0, Math.min(2, iso.length()));

        HashMap<String, String> isoLang = StringUtils.getIsoLangs().get(code);

        return isoLang != null ? isoLang.get("nativeName") : iso;
    }

    /**
     * Splits on "::", replaces each token containing "timestamp_" with a formatted date, copies
     * other tokens as they are and drops the delimiters. For example, "Starts ::timestamp_0_HH::
     * today" becomes "Starts ", then the hour of epoch 0, then " today".
     */
    public static String convertStringPlaceholder(String input) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Scanner inputScanner = new Scanner(input).useDelimiter("::");
        while (inputScanner.hasNext()) {
            String token = inputScanner.next();
            if (token.contains("timestamp_")) {
                String[] args = token.split("_");
                // A token with fewer than three underscore-separated parts produces no output. A
                // format containing an underscore is cut at that underscore.
                if (args.length > 2) { // timestamp_1467114000_format
                    String timeInSeconds = args[1];
                    String format = args[2];
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    // Forces "AM"/"PM" markers whatever the default locale's own markers are.
                    dfs.setAmPmStrings(new String[]{"AM", "PM"});

                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                    sdf.setDateFormatSymbols(dfs);

                    // Non-numeric seconds throw NumberFormatException out of this method.
                    long timeStamp = TimeUnit.SECONDS.toMillis(Long.parseLong(timeInSeconds));
                    String formattedDate = sdf.format(new Date(timeStamp));

                    sb.append(formattedDate);
                }
            } else {
                sb.append(token);
            }
        }

        inputScanner.close();
        return sb.toString();
    }

    /**
     * The flag controls both separators. With it, the output looks like "a=1&b=2"; without it,
     * "a1b2". Values are Uri.encode'd, names are not.
     */
    public static String stringFromParameters(Stream<Map.Entry<String, String>> data, boolean useSeparator) {
        Collector<CharSequence, ?, String> collector = useSeparator ? Collectors.joining("&") : Collectors.joining();
        return data.map(dataItem -> stringFromParameter(dataItem, useSeparator)).collect(collector);
    }

    private static String stringFromParameter(Map.Entry<String, String> data, boolean useValue) {
        String paramName = data.getKey();
        String paramValue = Uri.encode(data.getValue());
        return paramName + (useValue ? "=" : "") + paramValue;
    }

    /**
     * Computes HMAC-SHA256 over value using the UTF-8 bytes of key, Base64-encodes it without line
     * breaks and turns each "+" into "%2B".
     */
    public static String signature(String value, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        final Mac sha256_HMAC = Mac.getInstance(HMAC_SHA_256);
        final SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA_256);
        sha256_HMAC.init(secret_key);
        return Base64.encodeToString(sha256_HMAC.doFinal(value.getBytes()), Base64.NO_WRAP).replace("+", "%2B");
    }

    public static String getSignedMediaUrl(String mediaUrl, Network network) {
        // The URL is returned unchanged when it is empty, there is no network, or there is no HMAC
        // secret.
        if (TextUtils.isEmpty(mediaUrl) || network == null || TextUtils.isEmpty(network.getHmacSecret())) {
            return mediaUrl;
        }

        final Uri mediaUri = Uri.parse(mediaUrl);

        final boolean fromCODES = StreamSupport.stream(mediaUri.getPathSegments())
                .findFirst()
                .map(GETMEDIA_REQUEST_ID::equals)
                .orElse(false);

        if (fromCODES) {
            // Holds the original query plus the default and time parameters, ordered by key. A
            // default or time value replaces a query value with the same name.
            final Map<String, String> stringMap = getSortedParameters(network, mediaUri, true);
            final Uri.Builder uriBuilder = mediaUri.buildUpon().clearQuery();
            // The query is rebuilt from the same sorted map that is signed, so its parameter order
            // matches the signed string.
            fromMap(stringMap).forEachOrdered(entry -> uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue()));
            // The signed string concatenates each name and encoded value with no separators. The
            // "%2B" is turned back into "+" because appendQueryParameter encodes it again. When
            // getSignature returns null, the URL is built without "sign".
            mediaUrl = Optional.ofNullable(stringFromParameters(fromMap(stringMap), false))
                    .map(query -> getSignature(network, query))
                    .map(signature -> uriBuilder.appendQueryParameter("sign", signature.replace("%2B", "+")))
                    .orElse(uriBuilder)
                    .build()
                    .toString();
        }

        return mediaUrl;
    }

    /**
     * A null map yields an empty stream instead of throwing.
     */
    private static Stream<Map.Entry<String, String>> fromMap(Map<String, String> stringMap) {
        return stringMap != null ? StreamSupport.stream(stringMap.entrySet()) : RefStreams.empty();
    }

    /**
     * Returns null when the algorithm or key is rejected, after printing the stack trace.
     */
    private static String getSignature(Network network, String query) {
        String sign = null;
        try {
            sign = StringUtils.signature(query, network.getHmacSecret());
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * When the flag is true, current "timestamp" and "timezone" values are added or replace
     * existing ones. The TreeMap keeps key order, and the merge function keeps the later value.
     */
    private static Map<String, String> getSortedParameters(Network network, Uri mediaUri, boolean useRequiredParametersOnly) {
        final Map<String, String> queryParameters = getQueryParameters(mediaUri);
        queryParameters.putAll(RequestPrototype.createDefaultParams(network));
        if (useRequiredParametersOnly) {
            queryParameters.put("timestamp", TimeUtils.getStringTimestampInSeconds());
            queryParameters.put("timezone", TimeUtils.getTimeZone());
        }
        return StreamSupport
                .stream(queryParameters.entrySet())
                .sorted((p1, p2) -> p1.getKey().compareTo(p2.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        Map.Entry::getValue,
                        (u, v) -> v,
                        TreeMap::new));
    }

    /**
     * The result is a mutable HashMap because getSortedParameters adds to it. For a repeated name,
     * getQueryParameter supplies its first value.
     */
    private static Map<String, String> getQueryParameters(Uri mediaUri) {
        return StreamSupport.stream(mediaUri.getQueryParameterNames())
                .map(queryParam -> new AbstractMap.SimpleEntry<>(queryParam, mediaUri.getQueryParameter(queryParam)))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        Map.Entry::getValue,
                        (u, v) -> v,
                        HashMap::new));
    }
}
