/*
 * Vertical bar built once in init: a divider on top, then a one-line title and a two-line
 * description, each styled from the theme with fallbacks. The theme colors read in init are kept
 * in fields because updateTexts picks the description color on each call. onAttachedToWindow
 * applies the theme height, and updateTexts replaces both texts every time it is called.
 */
package com.prinorix.ui.view.custom.tv;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

/**
 * Bottom bar of the TV screens: the name and description of the selected item under a divider.
 * The screens pass the texts in when their footer events arrive.
 */
public class TVFooter extends LinearLayout {

    private TextView titleView;
    private TextView descriptionView;
    private int textColor;
    /**
     * Falls back to the text color, so a favorite hint looks like plain text when the theme has no
     * app color.
     */
    private int appColor;

    public TVFooter(Context context) {
        super(context);
        init();
    }

    public TVFooter(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVFooter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        Optional<Theme> theme = ConfigurationManager.getTheme();
        textColor = theme.map(Theme::getTextColor).orElse(Color.WHITE);
        appColor = theme.map(Theme::getAppColor).orElse(textColor);
        int edgeMarginPx = theme.map(Theme::getEdgeMarginPx).orElse(0);
        int footerColor = theme.map(Theme::getTvFooterColor).orElse(0);
        // 0 means no footer color, and the background from the layout is kept.
        if (footerColor != 0) {
            setBackgroundColor(footerColor);
        }

        View divider = new View(getContext());
        // A missing theme gives a transparent divider with height 0, so it takes no space.
        divider.setBackgroundColor(theme.map(Theme::getTVFooterDividerColor).orElse(0));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, theme.map(Theme::getDividerHeightPx).orElse(0)));

        FontManager fontManager = App.graph().fontManager();
        // The order of addView is the order on screen: divider, title, description.
        titleView = addText(fontManager.getPrimaryFont(), 1, edgeMarginPx);
        descriptionView = addText(fontManager.getSecondaryFont(), 2, edgeMarginPx);
    }

    private TextView addText(FontManager.Font font, int maxLines, int marginPx) {
        TextView textView = new TextView(getContext());
        Utils.applyFont(textView, font, textColor);
        textView.setMaxLines(maxLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The side margins are the edge margin and the top margin is half of it, e.g. 32px gives
        // 32 left and right and 16 above each text.
        params.setMargins(marginPx, marginPx / 2, marginPx, 0);
        addView(textView, params);
        return textView;
    }

    /**
     * The theme footer height, when set, replaces the height from the layout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        int height = ConfigurationManager.getTheme().map(Theme::getTvFooterHeightPx).orElse(0);
        // The height is only written, and layout only requested, when it differs from the current
        // one.
        if (height > 0 && getLayoutParams() != null && getLayoutParams().height != height) {
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void updateTexts(String title, String description) {
        updateTexts(title, description, false);
    }

    /**
     * With isFavorite the description is the add/remove favorites hint, shown in the app color.
     */
    public void updateTexts(String title, String description, boolean isFavorite) {
        titleView.setText(title);
        descriptionView.setText(description);
        // The color is set on every call, so a later non-favorite text goes back to the normal
        // color.
        descriptionView.setTextColor(isFavorite ? appColor : textColor);
        // Only the description hides when empty; an empty title keeps its line.
        descriptionView.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
    }
}
