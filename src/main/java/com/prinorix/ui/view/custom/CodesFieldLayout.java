/*
 * Wraps a text input and an error label beneath it in a vertical layout, forwarding listeners,
 * text styling, hints and input type to the input. The input's background is a rounded, stroked
 * rectangle whose radius is scaled by the theme's corner ratio. The class also carries a form row,
 * a focus index and an optional parameter value. When that value is set, it is reported in place
 * of the typed text.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.configuration.forms.RowInForm;

import java8.util.Optional;

public class CodesFieldLayout extends LinearLayout {

    private AppCompatEditText editText;
    private AppCompatTextView errorView;
    /**
     * Public fields for callers; this class only stores them.
     */
    public Integer focusIndex;
    public RowInForm row;

    /**
     * When non-null, getParameterValue returns this instead of the visible text.
     */
    private String parameterValue;
    /**
     * Only a flag for callers; it does not change whether the input accepts typing.
     */
    private boolean isEditable = true;

    protected int borderWidth = 0;
    protected int cornerRadius = 0;
    protected int borderColor = 0;
    protected int backgroundColor = Color.LTGRAY;
    /**
     * Uses the system display density rather than the view's context. At density 2.0 this is 20 px
     * horizontally and 10 px vertically, that is 10dp and 5dp.
     */
    private int paddingStartEnd = (int) (Resources.getSystem().getDisplayMetrics().density * 10);
    private int paddingTopBottom = (int) (Resources.getSystem().getDisplayMetrics().density * 5);


    private Optional<Theme> theme = ConfigurationManager.getTheme();

    public CodesFieldLayout(Context context) {
        super(context);
        init();
    }

    public CodesFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodesFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CodesFieldLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        this.setOrientation(VERTICAL);
        editText = new AppCompatEditText(getContext());
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setHintTextColor(0xFFAAAAAA);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        addView(editText);

        errorView = new AppCompatTextView(getContext());
        errorView.setGravity(Gravity.END);
        // INVISIBLE rather than GONE keeps the error line's height reserved, so showing an error
        // does not shift the layout.
        errorView.setVisibility(INVISIBLE);
        errorView.setFocusable(false);
        addView(errorView);
    }

    /**
     * Runs on every attach and sets the vertical padding to zero. This replaces any top and bottom
     * padding applied earlier, including the padding from setMultiTextLine.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        editText.setPadding(paddingStartEnd, 0, paddingStartEnd, 0);
    }

    public void addTextWatcherListener(TextWatcher watcher){
        editText.addTextChangedListener(watcher);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        super.setOnKeyListener(l);
        editText.setOnKeyListener(l);
    }

    /**
     * Layout params exist from the addView in init, so this works any time after construction.
     */
    public void setTextViewHeight(int height) {
        editText.getLayoutParams().height = height;
    }

    /**
     * Off TV the input becomes non-focusable, so a tap runs the listener instead of opening the
     * keyboard. On TV it stays focusable so remote navigation can still reach it.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        if (!Common.isTV()) {
            editText.setFocusable(false);
            editText.setClickable(false);
        }
        editText.setOnClickListener(l);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        editText.setOnFocusChangeListener(l);
    }

    /**
     * A value of 0 or less means single line with one line. A value of 3 gives a multi-line box of
     * three lines, text anchored top-start, with vertical padding added.
     */
    public void setMultiTextLine(int lines) {
        editText.setSingleLine(lines <= 0);
        editText.setLines(Math.max(lines, 1));
        if (lines > 0) {
            editText.setGravity(Gravity.TOP | Gravity.START);
            editText.setPadding(paddingStartEnd, paddingTopBottom, paddingStartEnd, paddingTopBottom);
        }
    }

    public void setTextColor(int textColor) {
        editText.setTextColor(textColor);
    }

    public void setTextSize(float size) {
        // Size is in dip, not scaled pixels, so the user's font scale setting does not affect it.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setTextTypeface(Typeface typeface) {
        editText.setTypeface(typeface);
    }

    public void setInputType(int type) {
        editText.setInputType(type);

        // Only password variations get masking; other types keep whatever transformation was set
        // before.
        if (isPasswordInputType(type)) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void requestEditTextFocus() {
        editText.requestFocus();
    }

    public final EditText getEditText() {
        return editText;
    }


    public void setImeOptions(int imeOption) {
        editText.setImeOptions(imeOption);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setErrorColor(int errorColor) {
        errorView.setTextColor(errorColor);
    }

    public void setErrorTextSize(float size) {
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setErrorTypeFace(Typeface typeface) {
        errorView.setTypeface(typeface);
    }

    public void showError(boolean state) {
        errorView.setVisibility(state ? VISIBLE : INVISIBLE);
    }

    public void setHint(String hint) {
        this.editText.setHint(hint);
    }

    public void setHint(int hint) {
        this.editText.setHint(hint);
    }

    public void setError(String error) {
        errorView.setText(error);
    }

    public void setError(int error) {
        errorView.setText(error);
    }

    public void setTextBackground(
            int backgroundColor,
            int borderColor,
            int cornerRadius,
            int borderWidth) {
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        // The passed radius is multiplied by the theme's corner ratio, so a radius of 20 with
        // ratio 0.5 gives 10. Without a theme the corners are square.
        this.cornerRadius = theme.map(Theme::getElementsCornerRadiusRatio)
                .map(it -> (int)(it * cornerRadius))
                .orElse(0);
        this.borderWidth = borderWidth;

        refreshTextBackground();
    }

    /**
     * Protected so subclasses can rebuild or replace the drawable after changing the stored
     * colors.
     */
    protected void refreshTextBackground() {
        editText.setBackground(createTextBackgroundDrawable());
    }

    protected Drawable createTextBackgroundDrawable() {
        return createGradientDrawable(this.backgroundColor,
                this.cornerRadius,
                this.borderWidth,
                this.borderColor);
    }

    protected static GradientDrawable createGradientDrawable(
            int color,
            float radius,
            int strokeWidth,
            int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    public boolean isTextEmpty() {
        return editText.getText().length() <= 0;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean clickable) {
        isEditable = clickable;
    }

    public String getParameterValue() {
        return parameterValue == null ? getText() : parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    /**
     * Masking keeps only the class and variation bits, so flags such as no-suggestions do not
     * prevent a match. For example, text class with password variation and no-suggestions still
     * counts as a password.
     */
    private static boolean isPasswordInputType(int inputType) {
        final int variation =
                inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation
                == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }
}
