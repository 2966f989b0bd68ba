/*
 * Round rank badge: init styles the text and sets an oval background in the theme app color,
 * setRank shows or hides it, and onMeasure makes it square so the oval is drawn as a circle.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Utils;

/**
 * Leaderboard rank shown in a circle of the app color; hidden when there is no rank.
 */
public class RankView extends AppCompatTextView {

    public RankView(Context context) {
        super(context);
        init();
    }

    public RankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // Without a theme the badge is gray.
        int appColor = ConfigurationManager.getTheme().map(Theme::getAppColor).orElse(Color.GRAY);
        // The text is white on a dark app color and black on a light one, so it stays readable on
        // the oval.
        Utils.applyFont(this, App.graph().fontManager().getPrimaryFont(), Utils.isDark(appColor) ? Color.WHITE : Color.BLACK);
        setBackground(DrawableUtils.getOvalDrawable(appColor));
        // The same 4dp padding on every side keeps the text off the edge of the circle.
        int padding = Utils.convertDpToPixels(4);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Null or empty hides the view.
     */
    public void setRank(String rank) {
        if (TextUtils.isEmpty(rank)) {
            setVisibility(GONE);
        } else {
            setText(rank);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Kept square, so the oval background is a circle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The larger side wins, e.g. text measured at 60x40 gives a 60x60 view.
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }
}
