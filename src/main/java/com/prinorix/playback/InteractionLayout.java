/*
 * Transparent view that turns a list of Interaction regions into hit areas. Whenever the
 * interactions or the view size change, convert scales each region's rect to pixels and stores the
 * result back on the Interaction as its draw rect. Touches released inside a region, and D-pad
 * left/right presses matched to backward/forward regions, go to the listener passed with
 * setInteractions. With debugMode on, the regions are filled in random colors.
 */
package com.prinorix.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.prinorix.entity.cues.Interaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import java8.util.Optional;

public class InteractionLayout extends View {
    private Paint paint;
    private List<Interaction> interactions;
    private Optional<OnTouchInteractionListener> onTouchListener;
    private Random rnd = new Random();
    private boolean debugMode = false;

    public InteractionLayout(Context context) {
        super(context);

        init();
    }

    public InteractionLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public InteractionLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public InteractionLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        setBackgroundColor(0);
        interactions = new ArrayList<>();
        paint = new Paint();
        paint.setColor(0);
    }

    /**
     * The list is copied, so later changes to the caller's list have no effect here. A null
     * listener becomes an empty Optional, and events are then dropped.
     */
    public void setInteractions(List<Interaction> interactions, OnTouchInteractionListener onTouchListener) {
        this.interactions.clear();
        this.interactions.addAll(interactions);
        this.onTouchListener = Optional.ofNullable(onTouchListener);
        updateDrawRect();
    }

    /**
     * Returns true for every event, including the initial down, so the rest of the gesture keeps
     * arriving here. Only ACTION_UP notifies the listener. Where regions overlap, each one under
     * the finger is reported in list order.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Interaction> interactions = checkTouchInRect(event.getX(), event.getY());

        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (Interaction interaction : interactions) {
                onTouchListener.ifPresent(listener -> listener.onTouchInteraction(interaction));
            }
        }

        return true;
    }

    private List<Interaction> checkTouchInRect(float x, float y) {
        List<Interaction> checkedInteractions = new ArrayList<>();

        for (Interaction interaction : interactions) {
            if (interaction.getDrawRect().contains(x, y)) {
                checkedInteractions.add(interaction);
            }
        }

        return checkedInteractions;
    }

    /**
     * Returns false when there are no interactions, so the key is handled elsewhere. Left and
     * right are consumed on both down and up, but only the down navigates, so one press fires
     * once.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (interactions.size() <= 0)
            return false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    goBackward();
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    goForward();
                }

                return true;
        }

        return false;
    }

    /**
     * Only the first interaction flagged backward is reported; the break skips any later ones.
     */
    private void goBackward() {
        for (Interaction interaction : interactions) {
            if (interaction.isBackward()) {
                onTouchListener.ifPresent(listener -> listener.onTouchInteraction(interaction));
                break;
            }
        }
    }

    private void goForward() {
        for (Interaction interaction : interactions) {
            if (interaction.isForward()) {
                onTouchListener.ifPresent(listener -> listener.onTouchInteraction(interaction));
                break;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateDrawRect();
    }

    /**
     * Before the first layout, width and height are 0 and every draw rect collapses to a point.
     * onSizeChanged runs this again once the real size is known.
     */
    private void updateDrawRect() {
        for (Interaction interaction : interactions) {
            interaction.setDrawRect(convert(interaction.getRect(), getWidth(), getHeight()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (debugMode) {
            for (Interaction interaction : interactions) {
                // Picks a new random color at alpha 128 on every draw, so in debug mode the
                // regions change color from frame to frame.
                paint.setARGB(128, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                canvas.drawRect(interaction.getDrawRect(), paint);
            }
        }
    }

    public interface OnTouchInteractionListener {
        void onTouchInteraction(Interaction interaction);
    }

    /**
     * Source values are fractions of the target size. For example, x 0.1, y 0.2, width 0.5 and
     * height 0.25 on a 1000×400 view give left 100, top 80, right 600 and bottom 180.
     */
    public RectF convert(Interaction.Rect sourceRect, int targetRectWidth, int targetRectHeight) {
        RectF drawRect = new RectF();
        drawRect.left = sourceRect.getX() * targetRectWidth;
        drawRect.top = sourceRect.getY() * targetRectHeight;
        drawRect.right = drawRect.left + sourceRect.getWidth() * targetRectWidth;
        drawRect.bottom = drawRect.top + sourceRect.getHeight() * targetRectHeight;
        return drawRect;
    }
}
