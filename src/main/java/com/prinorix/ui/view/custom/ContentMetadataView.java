/*
 * Builds four stacked text rows in code and fills them from content objects, with each row hiding
 * itself when its text is empty. updateParent decides which object supplies the details: the
 * segment while one is on air, otherwise the parent, and only in the first case shows the parent
 * name as an extra row. updateDetails can also be called alone to show one object while leaving
 * the channel row unchanged.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;

import java.util.concurrent.TimeUnit;

import java8.util.Optional;

/**
 * Details beside the linear player: the channel name, then the current segment's title, its time
 * range and its description.
 */
public class ContentMetadataView extends LinearLayout {

    /**
     * Created in init in display order: channel name, title, time range, description.
     */
    private TextView parentView;
    private TextView titleView;
    private TextView timeView;
    private TextView descriptionView;

    public ContentMetadataView(Context context) {
        super(context);
        init();
    }

    public ContentMetadataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentMetadataView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        Optional<Theme> theme = ConfigurationManager.getTheme();
        int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        // The theme edge margin pads all four sides, or none without a theme.
        setPadding(edgeMarginPx, edgeMarginPx, edgeMarginPx, edgeMarginPx);

        // The light style puts dark text on a white background.
        boolean lightStyle = theme.map(Theme::isLinearUseLightStyle).orElse(false);
        // A light-style text color of 0 counts as unset and falls back to black.
        int textColor = lightStyle
                ? theme.map(Theme::getTextColorLightStyle).filter(c -> c != 0).orElse(Color.BLACK)
                : theme.map(Theme::getTextColor).orElse(Color.WHITE);

        FontManager fontManager = App.graph().fontManager();
        // Max lines per row: one for the channel and the time, two for the title, four for the
        // description; longer text ends in an ellipsis.
        parentView = addText(fontManager.getSecondaryFont(), textColor, 1);
        titleView = addText(fontManager.getPrimaryFont(), textColor, 2);
        timeView = addText(fontManager.getSecondaryFont(), textColor, 1);
        descriptionView = addText(fontManager.getSecondaryFont(), textColor, 4);
    }

    private TextView addText(FontManager.Font font, int color, int maxLines) {
        TextView textView = new TextView(getContext());
        Utils.applyFont(textView, font, color);
        textView.setMaxLines(maxLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Rows start hidden and appear only once setText gives them text.
        textView.setVisibility(GONE);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * The parent is the playing channel. Its name is shown only while a segment is on air, because
     * otherwise the details already show the channel itself.
     */
    public void updateParent(@Nullable CODESContentObject parent, @Nullable CODESContentObject segment) {
        // With a channel and a segment, the channel name sits above the segment details; with only
        // a channel, that row hides and the channel fills the details.
        setText(parentView, parent != null && segment != null ? parent.getName() : null);
        updateDetails(segment != null ? segment : parent);
    }

    public void updateDetails(@Nullable CODESContentObject content) {
        // No content clears and hides the three detail rows; the channel row is left as it is.
        if (content == null) {
            setText(titleView, null);
            setText(timeView, null);
            setText(descriptionView, null);
            return;
        }
        setText(titleView, content.getName());
        setText(timeView, getTimeRange(content));
        setText(descriptionView, content.getDescriptionOrBrief());
    }

    /**
     * Segment times are epoch seconds, e.g. "1600000000" to "1600001800" gives "12:26 PM - 12:56
     * PM" in the local zone. Returns null when either time is missing.
     */
    @Nullable
    private static String getTimeRange(CODESContentObject content) {
        long start = Utils.parseLongValue(content.getSegmentStartTime(), 0L);
        long end = Utils.parseLongValue(content.getSegmentEndTime(), 0L);
        // A zero or negative start or end fails here, so a half-known range is never shown.
        if (start <= 0 || end <= 0) {
            return null;
        }
        return TimeUtils.formatAsHoursMinutes(TimeUnit.SECONDS.toMillis(start))
                + " - " + TimeUtils.formatAsHoursMinutes(TimeUnit.SECONDS.toMillis(end));
    }

    private static void setText(TextView view, @Nullable String text) {
        view.setText(text);
        // Null and empty both hide the view, so a row never takes space without text.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
