/*
 * Text view that paints a horizontal bar under each line of text, with the color and height set
 * through setUp. The bars are drawn before super.draw, so the text lies on top.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.prinorix.utils.Utils;

public class BgColorTextView extends AppCompatTextView {

    /**
     * Fixed pixel offsets computed once per class: how far each bar extends past the line ends and
     * how far it sits above the line bottom.
     */
    private static final int LEFT_RIGHT_PADDING = Utils.convertDpToPixels(10);
    private static final int BOTTOM_PADDING = Utils.convertDpToPixels(5);

    private Paint paint;
    private Rect rect;
    /**
     * Bar height in pixels; until setUp is called it is 0, so the bar has no height.
     */
    private int thicknessPx = 0;

    public BgColorTextView(Context context) {
        super(context);
        init();
    }

    public BgColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BgColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        rect = new Rect();
        paint = new Paint();
    }

    public void setUp(int thicknessPx, int color) {
        paint.setColor(color);
        this.thicknessPx = thicknessPx;
    }

    @Override
    public void draw(Canvas canvas) {

        int lines = getLayout().getLineCount();

        // the line index is advanced inside the loop body
        for (int i = 0; i < lines; ) {
            rect.left = (int) getLayout().getLineLeft(i);
            rect.right = (int) getLayout().getLineRight(i);
            // ++i moves to the next line here, so the extra line spacing is subtracted for every
            // line except the last.
            rect.bottom = (int) (getLayout().getLineBottom(i) - (++i == lines ? 0 : getLayout().getSpacingAdd()) -BOTTOM_PADDING);
            rect.top = rect.bottom - thicknessPx;
            // Lines two pixels wide or less, such as empty ones, are not widened.
            if (rect.right - rect.left > 2) {
                rect.right += LEFT_RIGHT_PADDING;
                rect.left -= LEFT_RIGHT_PADDING;
            }
            canvas.drawRect(rect, paint);
        }
        super.draw(canvas);
    }
}
