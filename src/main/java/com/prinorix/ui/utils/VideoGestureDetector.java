package com.prinorix.ui.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Use this class to detect gestures on top of regular VideoView (PlayerView, etc.) In order for this to work the first
 * line of {@link View#onTouchEvent(MotionEvent)} in the implementing class must contain the following line,
 * but ensure that all of the listener methods are implemented appropriately.
 * <code>boolean handled = videoGestureDetector.onTouch(this, event);</code>
 *
 * Basic implementation in your video player view will look like this:
 *
 *
 * videoGestureDetector = new VideoGestureDetector(this, this);
 * ....
 * public boolean onTouchEvent(MotionEvent event) {
 *  boolean handled = videoGestureDetector.onTouch(this, event);
 *
 *  return super.onTouchEvent(event);
 * }
 * ....
 */
public class VideoGestureDetector implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private boolean listening = false;
    private static final int MAX_VELOCITY = 1000;
    private float currentSpan = 0;

    private OnGestureListener listener;

    public interface OnGestureListener {
        /**
         * Action to take on when touching the view.
         */
        void onHandleTouch();

        /**
         * Action to take on swipe right on the view.
         */
        void onHandleSwipeRight();

        /**
         * Action to take on swipe left on the view.
         */
        void onHandleSwipeLeft();

        /**
         * Action to take on swipe up on the view.
         */
        void onHandleSwipeUp();

        /**
         * Action to take on swipe down on the view.
         */
        void onHandleSwipeDown();

        /**
         * Action to take on pinch in on the view.
         */
        void onHandlePinchIn();

        /**
         * Action to take on pinch out on the view.
         */
        void onHandlePinchOut();
    }

    public VideoGestureDetector(Context context, OnGestureListener listener) {
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A scale gesture in progress consumes the event, so pinches are not also read as flings
        // or taps.
        if (scaleGestureDetector.onTouchEvent(event) && scaleGestureDetector.isInProgress()) {
            return true;
        }

        return gestureDetector.onTouchEvent(event);
    }

    /* ------------------------------------------------------------------------ */
    // ScaleGestureDetector.OnScaleGestureListener Implementation
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        currentSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (listener == null) {
            return;
        }

        // The listening flag is set by onDown and cleared by the first gesture handled, so one
        // touch sequence fires at most one callback.
        if (!listening) {
            return;
        }
        listening = false;

        // this will increase the scale value to pull out
        if (currentSpan < detector.getCurrentSpan()) {
            listener.onHandlePinchOut();
        } else {
            listener.onHandlePinchIn();
        }

        // Stores the end span; the next onScaleBegin overwrites it anyway.
        currentSpan = detector.getCurrentSpan();
    }

    /* ------------------------------------------------------------------------ */
    // GestureDetector.OnGestureListener Implementation
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown is needed for GestureDetector to deliver later tap and fling
        // events.
        listening = true;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!listening) {
            return false;
        }
        listening = false;

        if (listener != null) {
            listener.onHandleTouch();
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Dispatches a fling as a swipe in its dominant direction
     *
     * @param e1        initial touch event
     * @param e2        end touch event
     * @param velocityX the speed on X axis
     * @param velocityY the speed on Y axis
     * @return always false
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (listener == null) {
            return false;
        }

        if (!listening) {
            return false;
        }
        listening = false;

        // The larger velocity axis decides the direction. Flings of 1000 px/s or less on that axis
        // are consumed but fire nothing, because listening is already cleared.
        if (Math.abs(velocityX) < Math.abs(velocityY)) {
            // take action on swipe
            if (velocityY > MAX_VELOCITY) {
                // handle swipe down below
                listener.onHandleSwipeDown();
            } else if (velocityY < -MAX_VELOCITY) {
                // handle swipe up below
                listener.onHandleSwipeUp();
            }
        } else {
            // take action on swipe
            if (velocityX > MAX_VELOCITY) {
                // handle swipe right below
                listener.onHandleSwipeRight();
            } else if (velocityX < -MAX_VELOCITY) {
                // handle swipe left below
                listener.onHandleSwipeLeft();
            }
        }


        // Returns false even when a swipe fires, so callers still see the fling as unhandled.
        return false;
    }
}
