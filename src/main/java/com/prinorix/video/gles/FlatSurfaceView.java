/*
 * Displays flat video on a plain SurfaceView, passing the SurfaceHolder lifecycle on to a
 * RenderView.SurfaceListener. The surface is captured when the holder creates it and released on
 * destroy before the listener hears onSurfaceDestroyed. The orientation, camera and touch methods
 * do nothing here. Each listener callback reports fixed-size changes as supported.
 */
package com.prinorix.video.gles;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import timber.log.Timber;

public class FlatSurfaceView extends SurfaceView implements RenderView {
    private Surface surface;
    private SurfaceListener listener;

    public FlatSurfaceView(Context context) {
        super(context);
        // Lifecycle events reach the listener only through this callback, so a listener that is
        // registered late misses earlier events.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Kept so getSurface can hand out the holder's surface; a listener set after this
                // point is not told about it and can only read it through getSurface.
                surface = holder.getSurface();
                Timber.d("Surface created %s", surface);
                if (listener != null) {
                    listener.onSurfaceCreated(surface, isFixedSizeChangeSupported());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Timber.d("Surface changed");
                if (listener != null) {
                    listener.onSurfaceChanged(width, height, isFixedSizeChangeSupported());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Timber.d("SurfaceDestroyed surface %s listener %s", surface, listener);
                // The surface is released before the listener is notified, so onSurfaceDestroyed
                // runs against a surface that has already been released.
                if (surface != null) {
                    surface.release();
                }
                if (listener != null) {
                    listener.onSurfaceDestroyed();
                }
            }
        });
    }

    @Override
    public Surface getSurface() {
        Timber.d("getSurface %s", surface);
        return surface;
    }

    @Override
    public void setSurfaceListener(SurfaceListener listener) {
        Timber.d("setSurfaceListener %s", listener);
        this.listener = listener;
    }

    /**
     * Left empty because a flat view has no camera orientation to reset.
     */
    @Override
    public void onResetOrientation() {

    }

    @Override
    public void onOrientationUpdated(float near_x, float near_y, float near_z) {

    }

    @Override
    public void shiftCameraPosition(float x, float y, float z) {

    }

    @Override
    public void setSingleTouchListener(SingleTouchListener singleTouchListener) {

    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isFixedSizeChangeSupported() {
        return true;
    }
}
