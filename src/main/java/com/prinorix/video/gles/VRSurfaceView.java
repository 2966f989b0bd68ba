/*
 * Renders 360-degree video with an MD360Renderer inside a GLSurfaceView. The video Surface comes
 * from the renderer's surface-ready callback, not from the holder, while the holder's resize and
 * destroy events are forwarded to the listener. Each touch event goes to the renderer, a pinch
 * detector and a tap detector. Pinch zoom is clamped to a range of 1 to 3, and a single tap is
 * reported to the SingleTouchListener. Without OpenGL ES 2 no renderer is created and the view is
 * hidden.
 */
package com.prinorix.video.gles;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.asha.vrlib.MD360Renderer;
import com.asha.vrlib.common.GLUtil;

import timber.log.Timber;

public class VRSurfaceView extends GLSurfaceView implements RenderView {
    private Surface surface;
    private SurfaceListener listener;
    private MD360Renderer renderer;
    private SingleTouchListener singleTouchListener;

    /**
     * The bounds of the pinch zoom; onScale clamps the cumulative factor into the range 1 to 3.
     */
    private final static float MIN_SCALE = 1f;
    private final static float MAX_SCALE = 3f;

    /**
     * The cumulative zoom, multiplied on every pinch step and reset to 1 by onResetOrientation.
     */
    private float mScaleFactor = MIN_SCALE;
    private final ScaleGestureListener scaleListener = new ScaleGestureListener();
    /**
     * Field initializers run after super(context), so getContext() already returns the context
     * here.
     */
    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
    private final PanGestureListener panListener = new PanGestureListener();
    private final GestureDetector panDetector = new GestureDetector(getContext(), panListener);

    public VRSurfaceView(Context context) {
        super(context);

        // The renderer and the holder callback are set up only when ES 2 is supported.
        if (GLUtil.supportsEs2(getContext())) {
            setEGLContextClientVersion(2);
            // The renderer creates the video Surface itself and reports it through
            // VRSurfaceListener.
            renderer = MD360Renderer.with(context).listenSurfaceReady(new VRSurfaceListener()).build();

            setRenderer(renderer);

            getHolder().addCallback(new SurfaceHolder.Callback() {

                // Left empty because surface creation is reported from the renderer's
                // onSurfaceReady.
                @Override public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (listener != null) {
                        listener.onSurfaceChanged(width, height, isFixedSizeChangeSupported());
                    }
                }

                @Override public void surfaceDestroyed(SurfaceHolder holder) {
                    if (listener != null) {
                        listener.onSurfaceDestroyed();
                    }
                }
            });
        } else {
            Timber.e("device do not support OpenGL ES 2!");
            // On devices without ES 2 the renderer stays null and the view is removed from the
            // layout.
            setVisibility(View.GONE);
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setSurfaceListener(SurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResetOrientation() {
        renderer.resetOrientation();
        // The zoom is reset together with the orientation, and the renderer is updated so the view
        // snaps back to scale 1.
        mScaleFactor = 1f;
        renderer.updateScale(mScaleFactor);
    }

    @Override
    public void onOrientationUpdated(float near_x, float near_y, float near_z) {
        this.renderer.updateAcceleration(near_x, near_y, near_z);
    }

    @Override
    public void shiftCameraPosition(float x, float y, float z) {
        renderer.shiftCameraPosition(x, y, z);
    }

    @Override
    public void setSingleTouchListener(SingleTouchListener singleTouchListener) {
        this.singleTouchListener = singleTouchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The renderer, the scale detector and the pan detector see every event in that order; the
        // return value comes from the pan detector alone.
        renderer.handleTouchEvent(e);
        scaleDetector.onTouchEvent(e);
        return panDetector.onTouchEvent(e);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isFixedSizeChangeSupported() {
        // Reported in each listener callback; it tells listeners this view does not support
        // fixed-size changes.
        return false;
    }

    private class VRSurfaceListener implements MD360Renderer.IOnSurfaceReadyListener {
        @Override
        public void onSurfaceReady(Surface surface) {
            // Stored so getSurface returns the renderer's surface once it is ready.
            VRSurfaceView.this.surface = surface;
            if (listener != null) {
                listener.onSurfaceCreated(surface, isFixedSizeChangeSupported());
            }
        }
    }

    private class PanGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (singleTouchListener != null) singleTouchListener.onSingleTouch();
            return true;
        }

        /**
         * Scrolls are consumed here but not acted on.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is cumulative: 2.5 × 1.5 = 3.75 clamps to 3, and 1.0 × 0.8 = 0.8 clamps
            // to 1.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
            renderer.updateScale(mScaleFactor);
            return true;
        }
    }
}
