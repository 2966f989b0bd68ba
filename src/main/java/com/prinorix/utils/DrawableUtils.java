/*
 * Builds Android drawables and color state lists in code. It makes solid, rounded, bordered, oval
 * and gradient shapes, alpha or color-filtered copies of existing drawables, and selectors keyed
 * to the selected, checked, focused or pressed state. All methods are static and keep no state.
 * The bordered selector reuses getDrawableWithBorder, and both shadow builders pass int arrays to
 * getGradientDrawable. setTint applies its ColorStateList directly on newer API levels or through
 * createTintedDrawable on older ones.
 */
package com.prinorix.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.CheckBox;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.prinorix.R;
import com.prinorix.app.Common;

import java.util.Arrays;

public class DrawableUtils {

    /**
     * Returns a two-layer progress drawable. The first layer is a background rectangle. The second
     * wraps a progress rectangle in a ClipDrawable, which shows only the share of its width set by
     * its level (out of 10000), measured from the start edge.
     */
    public static Drawable generateProgressDrawable(int progressColor, int bgColor) {
        ShapeDrawable backgroundShapeDrawable = new ShapeDrawable();
        backgroundShapeDrawable.getPaint().setColor(bgColor);

        ShapeDrawable progressShapeDrawable = new ShapeDrawable();
        progressShapeDrawable.getPaint().setColor(progressColor);

        ClipDrawable clipDrawable = new ClipDrawable(progressShapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundShapeDrawable, clipDrawable});
        // The ids let a ProgressBar look up the background and progress layers by id.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        return layerDrawable;
    }

    public static Drawable getRoundDrawable(final int color, final float cornerRadius){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    public static Drawable getOvalDrawable(final int color){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    /**
     * Same as the two-argument rounded shape, plus a stroke of borderWidth pixels in borderColor
     * that follows the rounded outline.
     */
    public static Drawable getRoundDrawable(final int color, final float cornerRadius, final int borderWidth, final int borderColor){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }

    public static Drawable getDrawableWithBorder(final int color, final int borderWidth, final int borderColor){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }

    public static Drawable getGradientDrawable(final int startColor, final int endColor, final boolean inHorizontalDirection){
        return getGradientDrawable(new int[]{startColor, endColor}, inHorizontalDirection);
    }

    /**
     * Colors are spread evenly from first to last. When inHorizontalDirection is false, the
     * orientation stays at GradientDrawable's default of top to bottom.
     */
    public static GradientDrawable getGradientDrawable(final int[] colors, final boolean inHorizontalDirection){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColors(colors);
        if (inHorizontalDirection){
            drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        }
        return drawable;
    }

    /**
     * Copies the drawable through its constant state and mutates the copy, so the new alpha (0 to
     * 255) does not reach the source or other drawables sharing that state. A drawable with no
     * constant state is returned unchanged, with no alpha applied.
     */
    public static Drawable getDrawableWithAlpha(Drawable d, int alpha) {
        Drawable.ConstantState state = d.getConstantState();
        if (state != null) {
            d = state.newDrawable().mutate();
            d.setAlpha(alpha);
        }
        return d;
    }

    /**
     * Uses the same copy-then-mutate path, with SRC_ATOP, so the color replaces the drawn pixels'
     * color but keeps their alpha.
     */
    public static Drawable getDrawableWithColorFilter(Drawable d, int color) {
        Drawable.ConstantState state = d.getConstantState();
        if (state != null) {
            d = state.newDrawable().mutate();
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return d;
    }

    /**
     * States are tried in the order they were added, and the first match wins. The empty state set
     * matches anything, so it must come last or it would hide the selected entry.
     */
    public static StateListDrawable makeSelectedSelector(Drawable selected, Drawable unselected) {
        final StateListDrawable bg = new StateListDrawable();

        bg.addState(new int[]{android.R.attr.state_selected}, selected);
        bg.addState(new int[]{}, unselected);

        return bg;
    }

    public static StateListDrawable makeColorDrawableSelector(int selectedColor, int defaultColor){
        final StateListDrawable bg = new StateListDrawable();

        bg.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        bg.addState(new int[]{}, new ColorDrawable(defaultColor));

        return bg;
    }

    public static ColorStateList makeColorSelector(int selectedColor, int defaultColor){
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected},new int[]{}}, new int[]{selectedColor, defaultColor}
        );
    }

    public static ColorStateList makeFocusedColorSelector(int focusedColor, int defaultColor){
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused},new int[]{}}, new int[]{focusedColor, defaultColor}
        );
    }

    public static ColorStateList makePressedSelector(int pressedColor, int defaultColor) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed},new int[]{}}, new int[]{pressedColor, defaultColor}
        );
    }

    /**
     * Whatever the parameter names say, the first drawable shows while checked and the second in
     * every other state. Fade durations in milliseconds are set only when positive; zero or less
     * switches at once.
     */
    public static StateListDrawable makeCheckedSelector(final Drawable pressedDrawable,
                                                        final Drawable unpressedDrawable,
                                                        final int animationDuration) {
        StateListDrawable drawable = new StateListDrawable();
        if (animationDuration > 0){
            drawable.setExitFadeDuration(animationDuration);
            drawable.setEnterFadeDuration(animationDuration);
        }
        drawable.addState(new int[]{android.R.attr.state_checked}, pressedDrawable);
        drawable.addState(new int[]{}, unpressedDrawable);
        return drawable;
    }

    /**
     * The selected state draws selectedColor with a border stroke; every other state draws a plain
     * defaultColor fill.
     */
    public static StateListDrawable makeSelectedSelector(final int selectedColor,
                                                         final int defaultColor,
                                                         final int borderColor,
                                                         final int borderWidth,
                                                         final int animationDuration){
        StateListDrawable drawable = new StateListDrawable();
        if (animationDuration > 0){
            drawable.setExitFadeDuration(animationDuration);
            drawable.setEnterFadeDuration(animationDuration);
        }
        drawable.addState(new int[]{android.R.attr.state_selected}, getDrawableWithBorder(selectedColor,
                borderWidth, borderColor));
        drawable.addState(new int[]{}, new ColorDrawable(defaultColor));
        return drawable;
    }

    /**
     * For an enabled box: unchecked and focused uses unCheckedColor, unchecked and unfocused uses
     * Utils.adjustAlpha(unCheckedColor, 0.7), and checked uses checkedColor. Specs are tried in
     * order, and a negated attribute means that state must be absent.
     */
    public static void setTint(final CheckBox checkBox, final int checkedColor,
                               final int unCheckedColor, final int focusedColor){
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked, android.R.attr.state_focused},
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked, -android.R.attr.state_focused},
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}
                },
                new int[]{unCheckedColor, Utils.adjustAlpha(unCheckedColor, 0.7f), checkedColor}
        );

        // setButtonTintList exists from API 21. Older levels instead get the compat checkbox
        // drawable, wrapped and tinted. If that resource fails to load, the button drawable is set
        // to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonTintList(colorStateList);
        }else {
            Drawable tintedDrawable = createTintedDrawable(ContextCompat.getDrawable(checkBox.getContext(), R.drawable.abc_btn_check_material), colorStateList);
            checkBox.setButtonDrawable(tintedDrawable);
        }

        //  need for TV check boxes
        if (Common.isTV()){
            // On TV a focused box gets an oval backdrop in focusedColor and is transparent
            // otherwise; this replaces any earlier background.
            StateListDrawable backgroundStateListDrawable = new StateListDrawable();
            backgroundStateListDrawable.addState(new int[]{android.R.attr.state_focused},
                    DrawableUtils.getOvalDrawable(focusedColor));
            backgroundStateListDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            checkBox.setBackground(backgroundStateListDrawable);
        }
    }

    private static Drawable createTintedDrawable(final Drawable drawable, final ColorStateList colorStateList){
        if (drawable == null){
            return null;
        }
        // mutate keeps the tint from spreading to other drawables loaded from the same resource.
        // The DrawableCompat wrapper lets the tint list apply below API 21.
        Drawable tintedDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(tintedDrawable, colorStateList);
        return tintedDrawable;
    }

    /**
     * Builds a ten-stop vertical gradient whose stops stay transparent unless a flag fills them.
     * over writes fixed values into stops 4 to 9, and under writes into stops 0 to 4. With both
     * set, under runs second, so stop 4 ends up with under's last value.
     */
    public static android.graphics.drawable.Drawable makeCellGradient(final boolean under, final boolean over){
        final int[] colors = new int[10];
        Arrays.fill(colors, Color.TRANSPARENT);
        if (over){
            System.arraycopy(new int[]{
                    0x19000000, 0x77000000,
                    0xAA000000, 0xBB000000,
                    0xDD000000, 0xFF000000
            }, 0, colors, 4, 6);
        }
        if (under){
            System.arraycopy(new int[]{
                    0xFF000000, 0xCC000000, 0xAA000000,
                    0x99000000, 0x19000000
            }, 0, colors, 0, 5);
        }

        return DrawableUtils.getGradientDrawable(colors, false);
    }

    /**
     * Five evenly spaced stops from top to bottom: the color after Utils.adjustAlpha with 1, 0.6,
     * 0.3 and 0.1, then transparent.
     */
    public static android.graphics.drawable.Drawable makePagerHeadedShadow(@ColorInt final int color){
        final int[] colors = new int[]{Utils.adjustAlpha(color, 1), Utils.adjustAlpha(color, 0.6f),
                Utils.adjustAlpha(color, 0.3f), Utils.adjustAlpha(color, 0.1f), Color.TRANSPARENT};
        return DrawableUtils.getGradientDrawable(colors, false);
    }

}
