/*
 * Declares the contract shared by the flat and 360-degree video views: surface access, a listener
 * for surface lifecycle events, single-tap notification and sensor callbacks inherited from
 * VRSensor.VRDeviceListener. Builder selects the implementation from the video.
 */
package com.prinorix.video.gles;

import android.content.Context;
import android.view.Surface;
import android.view.View;

import com.prinorix.entity.Video;
import com.prinorix.video.VRSensor;

public interface RenderView extends VRSensor.VRDeviceListener {
    Surface getSurface();

    void setSurfaceListener(SurfaceListener listener);

    void setSingleTouchListener(SingleTouchListener singleTouchListener);

    View getView();

    boolean isFixedSizeChangeSupported();

    // Factory for RenderView
    final class Builder {
        private Builder() {}

        /**
         * A 360 video gets a VRSurfaceView and any other video a FlatSurfaceView; the result is
         * returned without a listener attached.
         */
        public static RenderView build(Context context, Video video) {
            RenderView renderView;
            if (video.is360Video()) {
                renderView = new VRSurfaceView(context);
            } else {
                renderView = new FlatSurfaceView(context);
            }
            return renderView;
        }
    }

    /**
     * Implementations call these methods as their surface appears, resizes and goes away, each
     * time with their own isFixedSizeChangeSupported value.
     */
    interface SurfaceListener {
        void onSurfaceCreated(Surface surface, boolean isFixedSizeChangeSupported);

        void onSurfaceChanged(int width, int height, boolean isFixedSizeChangeSupported);

        void onSurfaceDestroyed();
    }

    interface SingleTouchListener {
        void onSingleTouch();
    }
}
