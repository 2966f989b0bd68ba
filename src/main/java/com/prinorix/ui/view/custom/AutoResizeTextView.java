/*
 * Keeps one line of text at the largest sp size that fits a width limit, recomputed whenever the
 * text changes. init sets the limit to the screen width and registers a TextWatcher. Its
 * afterTextChanged steps the size one sp at a time, measuring with a copy of the view's Paint,
 * then applies the result.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.prinorix.utils.Utils;

/* Non-Wrapping Auto-resize Textview */
public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Size bounds in sp and the width limit in pixels; the setters only store them, so new values
     * take effect on the next text change.
     */
    private int minSpSize = 5;
    private int maxSpSize = 42;
    private int maxViewWidth = 1280;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maxViewWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        addTextChangedListener(textAutoResizeWatcher());
    }


    public void setMinSpValue(int minSpSize) {
        this.minSpSize = minSpSize;
    }

    public void setMaxSpValue(int maxSpSize) {
        this.maxSpSize = maxSpSize;
    }

    public void setMaxViewWidth(int maxViewWidth) {
        this.maxViewWidth = maxViewWidth;
    }


    private TextWatcher textAutoResizeWatcher() {
        return new TextWatcher() {

            public void afterTextChanged(Editable s) {
                //Calculating maximum view width
                int maxTextWidth = maxViewWidth - getPaddingRight() - getPaddingLeft();

                //Finding required size
                Paint textPaint = new Paint(getPaint());
                // The search starts from the current text size, converted to sp, so each change
                // continues from the last applied size.
                float requiredTextSize = Utils.pixelsToSp(getTextSize());

                textPaint.setTextSize(Utils.spToPixels(requiredTextSize));
                String targetString = getText().toString();
                float textWidth = textPaint.measureText(targetString);
                if (textWidth < maxTextWidth) {
                    while (textWidth < maxTextWidth && requiredTextSize <= maxSpSize) {
                        requiredTextSize += 1;
                        textPaint.setTextSize(Utils.spToPixels(requiredTextSize));
                        textWidth = textPaint.measureText(targetString);
                    }
                    // The loop stops at the first size that reaches the width limit or passes
                    // maxSpSize, so one step back is taken: from 20sp, if 30sp first reaches the
                    // limit, the result is 29sp.
                    requiredTextSize -= 1;
                } else {
                    // Text already at or over the limit shrinks one sp per pass, and once the size
                    // has dropped below minSpSize it is set back to minSpSize.
                    while (textWidth > maxTextWidth || requiredTextSize > maxSpSize) {
                        if (requiredTextSize < minSpSize) {
                            requiredTextSize = minSpSize;
                            break;
                        }
                        requiredTextSize -= 1;
                        textPaint.setTextSize(Utils.spToPixels(requiredTextSize));
                        textWidth = textPaint.measureText(targetString);
                    }
                }
                // setTextSize(float) takes sp, and changing the size leaves the text alone, so
                // this does not trigger the watcher again.
                setTextSize(requiredTextSize);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }
}
