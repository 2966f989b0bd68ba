/*
 * Centered single-line text with white secondary font and 6dp side padding from init. setLevel
 * then sets the value, the background color and a text color that contrasts with it, so it must
 * run before the badge shows a level.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.prinorix.app.App;
import com.prinorix.entity.row.Level;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.Utils;

/**
 * Round badge showing a gamification level value on the level's color.
 */
public class LevelBadge extends AppCompatTextView {

    public LevelBadge(Context context) {
        super(context);
        init();
    }

    public LevelBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LevelBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int padding = Utils.convertDpToPixels(6);
        setPadding(padding, 0, padding, 0);
        Utils.applyFont(this, App.graph().fontManager().getSecondaryFont(), Color.WHITE);
    }

    /**
     * A level without a color uses the theme app color.
     */
    public void setLevel(Level level) {
        setText(level.getValue());
        // The theme app color, or gray without a theme, is passed to parseColor as the fallback.
        int appColor = ConfigurationManager.getTheme().map(Theme::getAppColor).orElse(Color.GRAY);
        int color = Utils.parseColor(level.getColor(), appColor);
        // A light badge color gets dark text, so the value stays readable.
        setTextColor(Utils.isDark(color) ? Color.WHITE : Color.BLACK);
        // Rounded background of the chosen color with a 12dp radius, drawn behind the contrasting
        // text set above.
        setBackground(DrawableUtils.getRoundDrawable(color, Utils.convertDpToPixels(12)));
    }
}
