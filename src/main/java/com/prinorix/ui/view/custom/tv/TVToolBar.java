/*
 * Builds a horizontal TV header bar in code from the theme: the logo on the left, a flexible
 * space, then the long-press hint and the now-playing icon and text on the right, with an optional
 * divider painted along the bottom edge. init runs from every constructor, so all child views
 * exist before updateData or updateLongPressIndicator can be called. updateData reads the radio
 * state from RadioHolder each time it runs, on attach and whenever the owner calls it, and nothing
 * is cached between calls. Every theme value has a fallback, so the bar still builds when no theme
 * is configured.
 */
package com.prinorix.ui.view.custom.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.StreamManager;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

/**
 * Header bar of a TV section: the logo, the long-press hint for the selected row and what the
 * radio is playing. The section refreshes it through updateData when the radio state changes.
 */
public class TVToolBar extends LinearLayout {

    private ImageView logoView;
    private TextView longPressView;
    private ImageView nowPlayingIconView;
    private TextView nowPlayingView;
    /**
     * Its color and dividerHeightPx are read from the theme in init; onDraw paints the divider
     * only when both are set.
     */
    private final Paint dividerPaint = new Paint();
    private int dividerHeightPx;

    public TVToolBar(Context context) {
        super(context);
        init();
    }

    public TVToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // A ViewGroup skips onDraw by default when it has nothing of its own to draw; this flag
        // keeps onDraw running so the divider is painted even without a header background color.
        setWillNotDraw(false);

        Optional<Theme> theme = ConfigurationManager.getTheme();
        int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        int textColor = theme.map(Theme::getTextColor).orElse(Color.WHITE);
        setPadding(edgeMarginPx, 0, edgeMarginPx, 0);

        String headerColor = theme.map(Theme::getTvHeaderColor).orElse(null);
        // Without a header color the bar keeps its default background.
        if (headerColor != null) {
            Utils.setBackground(getContext(), this, headerColor);
        }
        dividerPaint.setColor(theme.map(Theme::getTvHeaderDividerColor).orElse(0));
        dividerHeightPx = theme.map(Theme::getDividerHeightPx).orElse(0);

        // The logo height is a percentage of the screen height, 7 by default.
        int logoHeight = Utils.percentFromScreenHeight(theme.map(Theme::getSectionHeaderLogoHeight).orElse(7));
        logoView = new ImageView(getContext());
        logoView.setAdjustViewBounds(true);
        logoView.setScaleType(ImageView.ScaleType.FIT_START);
        logoView.setImageResource(R.drawable.logo);
        addView(logoView, new LayoutParams(LayoutParams.WRAP_CONTENT, logoHeight));

        // Weight 1 with zero size lets this space take all leftover width, pushing the hint and
        // the now-playing views to the right edge.
        addView(new Space(getContext()), new LayoutParams(0, 0, 1f));

        FontManager fontManager = App.graph().fontManager();
        longPressView = new TextView(getContext());
        Utils.applyFont(longPressView, fontManager.getSecondaryFont(), textColor);
        longPressView.setText(R.string.tvos_addremovefavorites);
        longPressView.setSingleLine(true);
        // Hidden until updateLongPressIndicator shows it; GONE rather than INVISIBLE, so it takes
        // no room while hidden.
        longPressView.setVisibility(GONE);
        addView(longPressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        nowPlayingIconView = new ImageView(getContext());
        nowPlayingIconView.setVisibility(GONE);
        int iconSize = Utils.convertDpToPixels(24);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        // The full edge margin on the left separates the icon from the hint, and the half margin
        // on the right keeps it close to its text.
        iconParams.setMargins(edgeMarginPx, 0, edgeMarginPx / 2, 0);
        addView(nowPlayingIconView, iconParams);

        nowPlayingView = new TextView(getContext());
        Utils.applyFont(nowPlayingView, fontManager.getSecondaryFont(), textColor);
        nowPlayingView.setSingleLine(true);
        nowPlayingView.setEllipsize(TextUtils.TruncateAt.END);
        // Long titles are cut with an ellipsis so the text never takes more than 30% of the screen
        // width.
        nowPlayingView.setMaxWidth(Utils.percentFromScreenWidth(30));
        nowPlayingView.setVisibility(GONE);
        addView(nowPlayingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshing on attach makes a bar created while the radio already plays show the current
        // item at once.
        updateData();
    }

    /**
     * Shows what the radio plays: the track as "artist - name", or the audio episode's name. The
     * indicator is hidden while nothing plays.
     */
    public void updateData() {
        StreamManager streamManager = RadioHolder.getStreamManager();
        String playing = null;
        // The track takes priority over the episode; if the stream is missing or stopped, playing
        // stays null and both views are hidden.
        if (streamManager != null && streamManager.isPlaying()) {
            RadioTrack track = RadioHolder.getCurrentTrack();
            Video episode = RadioHolder.getCurrentEpisode();
            if (track != null) {
                // An empty artist gives just the name; artist "A" and name "B" give "A - B".
                playing = TextUtils.isEmpty(track.artist) ? track.name : track.artist + " - " + track.name;
            } else if (episode != null) {
                playing = episode.getName();
            }
        }

        if (TextUtils.isEmpty(playing)) {
            nowPlayingIconView.setVisibility(GONE);
            nowPlayingView.setVisibility(GONE);
        } else {
            // streamManager cannot be null here, since playing is only filled inside the check
            // that it exists and plays.
            nowPlayingIconView.setImageResource(streamManager.getGlobalRadioIconImage());
            nowPlayingIconView.setVisibility(VISIBLE);
            nowPlayingView.setText(playing);
            nowPlayingView.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the hint that a long press adds or removes the selected item from the favorites.
     */
    public void updateLongPressIndicator(boolean show) {
        longPressView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A color of 0 is fully transparent, so nothing is drawn; the rect spans the full width
        // and the bottom dividerHeightPx pixels, e.g. 2 px on a 120 px tall bar covers rows 118 to
        // 120.
        if (dividerHeightPx > 0 && dividerPaint.getColor() != 0) {
            canvas.drawRect(0, getHeight() - dividerHeightPx, getWidth(), getHeight(), dividerPaint);
        }
    }
}
