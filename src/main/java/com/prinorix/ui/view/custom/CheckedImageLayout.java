/*
 * Two-state toggle shown as two stacked images, one for checked and one for unchecked; a click
 * flips the state. init reads the initial state and both drawables from styled attributes, and
 * updateVisibility shows exactly one image after each change. The internal click handler is
 * attached in onAttachedToWindow and removed in onDetachedFromWindow. The public
 * setOnClickListener is blocked, so callers learn of state changes only through
 * OnCheckedChangeListener.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.utils.CODESViewUtils;

public class CheckedImageLayout extends FrameLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    private ImageView checkedImage;
    private ImageView unCheckedImage;

    private boolean checked = false;
    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckedImageLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CheckedImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CheckedImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CheckedImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Values are read by index in R.styleable.CheckedImageLayout: 0 is the initial checked
        // flag, 1 the checked drawable and 2 the unchecked one. Reordering that styleable changes
        // what is read.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckedImageLayout, 0, 0);

        checkedImage = new ImageView(getContext());
        checkedImage.setImageDrawable(a.getDrawable(1));
        addView(checkedImage);

        unCheckedImage = new ImageView(getContext());
        unCheckedImage.setImageDrawable(a.getDrawable(2));
        addView(unCheckedImage);

        checked = a.getBoolean(0, false);

        a.recycle();

        updateVisibility();
        CODESViewUtils.applyPressedEffect(this);
    }

    /**
     * The listener fires on every call, even when the state is unchanged, and for programmatic
     * calls as well as clicks.
     */
    public void setChecked(boolean isChecked) {
        this.checked = isChecked;
        updateVisibility();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this.checked);
        }
    }


    @Override
    public void setOnClickListener(View.OnClickListener l) {
        throw new IllegalArgumentException("Set click listener from outside not available for this view");
    }

    /**
     * Replaces only the drawable for the given state; which image is visible does not change.
     */
    public void setImage(int drawableResId, boolean isChecked) {
        if (isChecked) {
            checkedImage.setImageResource(drawableResId);
        } else {
            unCheckedImage.setImageResource(drawableResId);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    private void updateVisibility() {
        // INVISIBLE rather than GONE keeps the hidden image in FrameLayout's measurement, so the
        // view's size stays the same when toggled.
        checkedImage.setVisibility(checked ? VISIBLE : INVISIBLE);
        unCheckedImage.setVisibility(checked ? INVISIBLE : VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();


        super.setOnClickListener(view -> {
            setChecked(!checked);
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before the superclass detach; attaching again installs it anew.
        super.setOnClickListener(null);


        super.onDetachedFromWindow();
    }

}
