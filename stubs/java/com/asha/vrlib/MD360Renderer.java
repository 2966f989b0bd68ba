// Stand-in for the 360-degree video renderer: it hands out a surface backed by a GL texture and
// records the camera and touch requests; it draws no sphere.
package com.asha.vrlib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MD360Renderer implements GLSurfaceView.Renderer {

    public interface IOnSurfaceReadyListener {
        void onSurfaceReady(Surface surface);
    }

    public static class Builder {
        private IOnSurfaceReadyListener surfaceReadyListener;

        private Builder() {
        }

        public Builder listenSurfaceReady(IOnSurfaceReadyListener listener) {
            surfaceReadyListener = listener;
            return this;
        }

        public MD360Renderer build() {
            return new MD360Renderer(surfaceReadyListener);
        }
    }

    private final IOnSurfaceReadyListener surfaceReadyListener;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private SurfaceTexture surfaceTexture;

    private MD360Renderer(IOnSurfaceReadyListener surfaceReadyListener) {
        this.surfaceReadyListener = surfaceReadyListener;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        surfaceTexture = new SurfaceTexture(textures[0]);
        if (surfaceReadyListener != null) {
            surfaceReadyListener.onSurfaceReady(new Surface(surfaceTexture));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Touches are only recorded and always reported as unhandled, so a drag turns nothing, unlike
     * the library's renderer, where it turns the view.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        requests.add("touch " + event.getActionMasked());
        return false;
    }

    public void resetOrientation() {
        requests.add("resetOrientation");
    }

    public void updateScale(float scale) {
        requests.add("scale " + scale);
    }

    public void updateAcceleration(float x, float y, float z) {
        requests.add("acceleration " + x + " " + y + " " + z);
    }

    public void shiftCameraPosition(float x, float y, float z) {
        requests.add("camera " + x + " " + y + " " + z);
    }

    // What the renderer was asked, oldest first.
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }
}
