// Small working replacement for the AigeStudio wheel picker: shows its items as a wheel centred
// on the selected one, turns with the remote's up and down keys or a drag, and reports the item
// it stops on.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    private static final int VISIBLE_ITEMS_EACH_SIDE = 2;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> data = new ArrayList<>();
    private int selectedPosition;
    private int itemSpace;
    private int itemTextColor = Color.GRAY;
    private int selectedItemTextColor = Color.WHITE;
    private boolean atmospheric;
    private boolean curved;
    private OnItemSelectedListener onItemSelectedListener;
    private float downY;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        // The attributes go only to View: none of the picker's own XML attributes are read, unlike
        // the library's picker, which takes its data, colours and sizes from them.
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        itemSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setData(List<?> data) {
        this.data = data != null ? data : new ArrayList<>();
        selectedPosition = Math.max(0, Math.min(selectedPosition, this.data.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public void setItemTextSize(int size) {
        textPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    // Items fade out towards the edges of the wheel.
    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    // Items shrink and close up towards the edges, as on a drum.
    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    private int itemHeight() {
        return (int) (textPaint.getFontSpacing() + itemSpace);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (Object item : data) {
            textWidth = Math.max(textWidth, textPaint.measureText(String.valueOf(item)));
        }
        int width = (int) textWidth + getPaddingLeft() + getPaddingRight() + itemSpace * 2;
        int height = itemHeight() * (VISIBLE_ITEMS_EACH_SIDE * 2 + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int itemHeight = itemHeight();
        float baseTextSize = textPaint.getTextSize();
        for (int offset = -VISIBLE_ITEMS_EACH_SIDE; offset <= VISIBLE_ITEMS_EACH_SIDE; offset++) {
            int position = selectedPosition + offset;
            if (position < 0 || position >= data.size()) {
                continue;
            }
            float y = centerY + offset * itemHeight;
            float scale = 1f;
            if (curved) {
                double angle = offset * Math.PI / (2 * (VISIBLE_ITEMS_EACH_SIDE + 1));
                scale = (float) Math.cos(angle);
                y = centerY + (float) Math.sin(angle) * itemHeight * (VISIBLE_ITEMS_EACH_SIDE + 1);
            }
            textPaint.setTextSize(baseTextSize * scale);
            textPaint.setColor(offset == 0 ? selectedItemTextColor : itemTextColor);
            if (atmospheric) {
                textPaint.setAlpha(255 * (VISIBLE_ITEMS_EACH_SIDE + 1 - Math.abs(offset)) / (VISIBLE_ITEMS_EACH_SIDE + 1));
            }
            float baseline = y - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(data.get(position)), centerX, baseline, textPaint);
        }
        textPaint.setTextSize(baseTextSize);
        if (isFocused()) {
            framePaint.setColor(selectedItemTextColor);
            canvas.drawRect(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(),
                    centerY + itemHeight / 2f, framePaint);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selectedPosition > 0) {
            select(selectedPosition - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selectedPosition < data.size() - 1) {
            select(selectedPosition + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // The wheel moves only on release, by whole items, with no scrolling while the
                // finger moves and no fling, where the library's picker scrolls with the finger
                // and flings.
                int steps = Math.round((downY - event.getY()) / itemHeight());
                if (steps == 0) {
                    // A tap above the middle moves up one item, below it down one.
                    steps = event.getY() < getHeight() / 2f - itemHeight() / 2f ? -1
                            : event.getY() > getHeight() / 2f + itemHeight() / 2f ? 1 : 0;
                }
                select(selectedPosition + steps);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    private void select(int position) {
        if (data.isEmpty()) {
            return;
        }
        position = Math.max(0, Math.min(position, data.size() - 1));
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, data.get(position), position);
        }
    }
}
