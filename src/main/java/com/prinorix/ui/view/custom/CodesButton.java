/*
 * Centered text button whose background is a state list of linear gradients built from two color
 * pairs, one for enabled and one for disabled. Each background setter stores its inputs and
 * rebuilds the whole state list. The corner radius is scaled by a ratio from the theme, which is
 * read when the view is created. A shadowed flag forces the disabled colors and gray text, and on
 * attach the height comes from the theme. setEnabled and setShadowed both set the text color, so
 * whichever is called later wins.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.configuration.forms.RowInForm;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class CodesButton extends AppCompatTextView {

    private float cornerRadius = 0;

    private int colorEnabledUp = 0;
    private int colorEnabledDown = 0;
    private int colorDisabledUp = 0;
    private int colorDisabledDown = 0;
    private int textColor;
    private boolean shadowed = false;
    /**
     * Read once per instance, at construction.
     */
    private Optional<Theme> theme = ConfigurationManager.getTheme();

    /**
     * Public slot for the form row this button belongs to, assigned from outside.
     */
    public RowInForm row;

    public CodesButton(Context context) {
        super(context);
        init();
    }

    public CodesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodesButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);

        textColor = color;
        CODESViewUtils.applyPressedEffect(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
		refreshEnabledState(enabled);

    }

    private void refreshEnabledState(boolean enabled) {
        // Replaces any color given to setTextColor: white when enabled, a half-transparent light
        // gray when not.
        super.setTextColor(enabled ? Color.WHITE : Utils.adjustAlpha(Utils.parseColor("#CCCCCC"), 0.5f));
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
        refreshBackgroundSelector();
		// Shadowed buttons get the gray text even while enabled.
		refreshEnabledState(!shadowed);
    }
    
    public void setBackgroundGradient(
            final int colorEnabledUp, final int colorEnabledDown,
            final int colorDisabledUp, final int colorDisabledDown,
            final float defaultCornerRadius) {

        // Theme ratio times the given radius, so 0.5 × 20 = 10; without a theme the corners stay
        // square at 0.
        this.cornerRadius = theme.map(Theme::getElementsCornerRadiusRatio).map(k -> k * defaultCornerRadius).orElse(0.0f);

        this.colorEnabledUp = colorEnabledUp;
        this.colorEnabledDown = colorEnabledDown;
        this.colorDisabledUp = colorDisabledUp;
        this.colorDisabledDown = colorDisabledDown;

        refreshBackgroundSelector();
    }

    public void setBackgroundEnabledGradient(int colorUp, int colorDown) {
        colorEnabledUp = colorUp;
        colorEnabledDown = colorDown;

        refreshBackgroundSelector();
    }

    public void setBackgroundDisabledGradient(int colorUp, int colorDown) {
        colorDisabledUp = colorUp;
        colorDisabledDown = colorDown;

        refreshBackgroundSelector();
    }

    public void setCornerRadius(float defaultCornerRadius) {
        cornerRadius = theme.map(Theme::getElementsCornerRadiusRatio).map(k -> k * defaultCornerRadius).orElse(0.0f);

        refreshBackgroundSelector();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Row height 120, edge margin 16 and focus border 4 give 108 px. This writes into the
        // existing layout params, so they must be set by the time the view is attached.
        final int height = theme.map(Theme::getFormRowButtonHeightPx).orElse(0) - theme.map(Theme::getEdgeMarginPx).orElse(0) + Utils.getFocusBorderThickness();
        getLayoutParams().height = height;

        // negative top padding shifts the text slightly upwards
        setPadding(0, -5, 0, 0);
    }

    private void refreshBackgroundSelector() {
        final Drawable backgroundEnabled = makeUnfocusedGradientDrawable(colorEnabledUp, colorEnabledDown);
        final Drawable backgroundDisabled = makeUnfocusedGradientDrawable(colorDisabledUp, colorDisabledDown);

        final Drawable focusedDisabled = makeFocusedGradientDrawable(colorDisabledUp, colorDisabledDown, Color.WHITE);
        final Drawable focusedEnabled = makeFocusedGradientDrawable(colorEnabledUp, colorEnabledDown, Utils.parseColor("#fff"));

        final StateListDrawable background = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so focus wins over enabled, and the
        // empty state set is the fallback for a disabled, unfocused button.
        background.addState(new int[] {android.R.attr.state_focused}, shadowed ? focusedDisabled : focusedEnabled);
        background.addState(new int[] {android.R.attr.state_enabled}, shadowed ? backgroundDisabled : backgroundEnabled);
        background.addState(new int[] {}, backgroundDisabled);
        setBackground(background);

        CODESViewUtils.applyPressedEffect(this);
    }

    private Drawable makeFocusedGradientDrawable(int upColor, int downColor, int strokeColor) {
        final GradientDrawable gradientDrawable = makeGradientDrawable(upColor, downColor);
        // Focused drawables carry a stroke half the focus-border thickness wide, while unfocused
        // ones are inset by that same half instead of stroked.
        gradientDrawable.setStroke(Utils.getFocusBorderThickness() / 2, strokeColor);
        return gradientDrawable;
    }

    private Drawable makeUnfocusedGradientDrawable(int upColor, int downColor) {
        return new InsetDrawable(makeGradientDrawable(upColor, downColor), Utils.getFocusBorderThickness() / 2);
    }

    private GradientDrawable makeGradientDrawable(int upColor, int downColor) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        // Colors run top to bottom, GradientDrawable's default orientation; until a setter runs,
        // all colors are 0, which gives a transparent background.
        gradientDrawable.setColors(new int[] { upColor, downColor });
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        return gradientDrawable;
    }
}
