/*
 * Owns one legacy camera at a time and drives it from a private handler thread: openCamera and
 * closeCamera only queue work there, so opens, parameter changes and releases run in call order,
 * off the caller's thread. Each CameraParams passed in or out is copied, and the provider keeps
 * its own copy in params, filling in sensor rotation and facing from the device. EventProvider
 * relays start, stop and failure to listeners on the main thread. Preview textures are attached
 * from the caller's thread under the same object lock that opening and releasing take, and
 * getTransformMatrix turns the stored orientations into texture flips.
 */
package com.prinorix.videorecording.core.camera;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.prinorix.videorecording.core.ProviderStateListener;
import com.prinorix.videorecording.core.gles.GlUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class CameraProvider {
    /**
     * Both orientations are set only in the constructor and are compared with
     * Configuration.ORIENTATION_LANDSCAPE in getTransformMatrix.
     */
    private int currentDeviceOrientation;
    private int defaultDeviceOrientation;
    private final int cameraCount;
    /**
     * Written on the camera thread and read from other threads, hence volatile.
     */
    private volatile boolean isOpened;
    private Camera cameraInstance;
    private CameraParams params;
    private SurfaceTexture texture;
    private EventProvider event;
    private final Object monitorObject;
    /**
     * Created on the camera thread itself, in onLooperPrepared; the constructor blocks until it
     * exists, so every public method can post to it.
     */
    private Handler cameraInstanceHandler;

    public CameraProvider(int defaultDeviceOrientation, int currentDeviceOrientation) {
        this.defaultDeviceOrientation = defaultDeviceOrientation;
        this.currentDeviceOrientation = currentDeviceOrientation;
        monitorObject = new Object();
        new HandlerThread("CameraInstanceTread") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                cameraInstanceHandler = new Handler(Looper.myLooper());
                synchronized (monitorObject) {
                    monitorObject.notify();
                }
            }
        }.start();
        // The loop re-checks the handler, so it does not matter whether notify runs before or
        // after this thread starts waiting.
        synchronized (monitorObject) {
            try {
                while (cameraInstanceHandler == null) {
                    monitorObject.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        event = new EventProvider();
        // Read once; openCamera uses it to clamp requested ids.
        cameraCount = Camera.getNumberOfCameras();
    }

    public void openCamera(CameraParams params) {
        // Copied before posting, so later changes the caller makes to its object do not reach the
        // queued task.
        CameraParams clone = params.getClone();
        cameraInstanceHandler.post(() -> {
            // Any id outside 0..cameraCount-1 falls back to 0; with two cameras, id 5 or -1 opens
            // camera 0.
            if (clone.id >= cameraCount || clone.id <= -1) {
                clone.id = 0;
            }
            if (!isOpened) {
                openNewCamera(clone);
            } else {
                // A different id needs a full release and reopen; the same id only re-applies size
                // and sensor info to the open camera.
                if (this.params.id != clone.id) {
                    releaseCamera();
                    openNewCamera(clone);
                } else {
                    setParams(clone);
                }
            }
        });
    }

    public void closeCamera() {
        // Queued behind any pending open, so a close right after an open releases the camera that
        // open produced.
        cameraInstanceHandler.post(this::releaseCamera);
    }

    /**
     * Ends the camera thread once the tasks already queued, such as a close, have run.
     */
    public void release() {
        cameraInstanceHandler.getLooper().quitSafely();
    }

    public int getNumberOfCameras() {
        return cameraCount;
    }

    public synchronized boolean isOpened() {
        return isOpened;
    }

    public void addCameraStateListener(ProviderStateListener<CameraParams> listener) {
        event.addCameraStateListener(listener);
    }

    public void addOnCameraFailListener(OnCameraFailListener listener) {
        event.addOnCameraFailListener(listener);
    }

    public void removeCameraStateListener(ProviderStateListener<CameraParams> listener) {
        event.removeCameraStateListener(listener);
    }

    public void removeOnCameraFailListener(OnCameraFailListener listener) {
        event.removeOnCameraFailListener(listener);
    }

    public CameraParams getCurrentCameraParams() {
        // Read into a local once so the null check and the copy use the same object even if the
        // camera thread replaces or clears the field.
        CameraParams params = this.params;
        return params != null ? params.getClone() : null;
    }

    public synchronized void setTexture(SurfaceTexture texture) {
        if (texture == null) {
            throw new IllegalArgumentException("surfaceTexture == null");
        }
        // With no open camera the texture is not kept, so it has to be set again after a camera
        // has opened.
        if (isOpened()) {
            try {
                // Preview is stopped before the target changes; this.texture is updated only if
                // setPreviewTexture succeeded. Errors are printed, not thrown.
                cameraInstance.stopPreview();
                cameraInstance.setPreviewTexture(texture);
                this.texture = texture;
                cameraInstance.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void deleteTexture(SurfaceTexture texture) {
        // Compared by identity: only the texture currently attached is detached, so a stale caller
        // cannot remove a newer one.
        if (isOpened() && this.texture == texture) {
            try {
                cameraInstance.stopPreview();
                cameraInstance.setPreviewTexture(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.texture = null;
        }
    }

    private synchronized void openNewCamera(CameraParams params) {
        try {
            this.params = params;
            // Camera.open throws a RuntimeException when the camera cannot be opened, which lands
            // in the catch below.
            cameraInstance = Camera.open(params.id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(this.params.id, info);
            this.params.rotation = info.orientation;
            // Must be true before setParams, which does nothing while isOpened is false.
            isOpened = true;
            setParams(this.params);
            this.params.frontFaced = isCameraFrontFaced();
            event.onProviderStarted(this.params.getClone());
        } catch (RuntimeException e) {
            isOpened = false;
            event.onCameraFailed(params.getClone());
        }
    }

    public void getTransformMatrix(float[] matrix) {
        boolean flipHorizontal;
        boolean flipVertical;
        // With no current params the matrix stays identity.
        Matrix.setIdentityM(matrix, 0);
        CameraParams cameraParams = getCurrentCameraParams();
        if (cameraParams != null) {
            //Landscape by default
            if (defaultDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                flipHorizontal = cameraParams.frontFaced;
                flipVertical = false;
            } else {
                flipHorizontal = false;
                flipVertical = currentDeviceOrientation != Configuration.ORIENTATION_LANDSCAPE;
                //Landscape
                if (currentDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE && cameraParams.frontFaced) {
                    flipHorizontal = cameraParams.rotation != 90 && cameraParams.rotation != 180;
                    flipVertical = cameraParams.rotation == 90 || cameraParams.rotation == 180;
                }
            }
            if (flipHorizontal) {
                GlUtil.flipMatrixHorizontally(matrix);
            }
            if (flipVertical) {
                GlUtil.flipMatrixVertically(matrix);
            }
        }
    }

    private synchronized void releaseCamera() {
        if (isOpened) {
            try {
                cameraInstance.stopPreview();
                // Stop listeners get a copy taken before params is cleared. If stopPreview or
                // release throws, isOpened stays true.
                cameraInstance.release();
                isOpened = false;
                event.onProviderStopped(params.getClone());
                params = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setParams(CameraParams params) {
        if (isOpened) {
            Camera.Parameters parameters = cameraInstance.getParameters();
            // An unsupported size is skipped and the camera keeps its current preview size;
            // setParameters still runs.
            if (isPreviewSizeSupports(parameters, params.previewWidth, params.previewHeight)) {
                parameters.setPreviewSize(params.previewWidth, params.previewHeight);
            }
            try {
                cameraInstance.setParameters(parameters);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(params.id, info);
                params.rotation = info.orientation;
                params.frontFaced = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                // The stored params are replaced only after setParameters succeeds; on failure the
                // previous ones stay.
                this.params = params;
            } catch (Exception e) {
                Timber.e("Failed to set camera parameters");
            }
        }
    }

    public float rotation() {
        CameraParams params = this.params;
        // Sensor orientation in degrees from CameraInfo, or 0 while nothing is stored.
        return params != null ? params.rotation : 0;
    }

    private boolean isCameraFrontFaced() {
        // Checked against a fresh camera count rather than cameraCount.
        if (params.id >= Camera.getNumberOfCameras() || params.id <= -1) {
            throw new IllegalArgumentException("Camera id cant equals " + params.id + ", number of cameras is " + Camera.getNumberOfCameras());
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(params.id, cameraInfo);
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static boolean isPreviewSizeSupports(Camera.Parameters parameters, int width, int height) {
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Exact match on both sides: a requested 720x1280 does not match a supported 1280x720.
            if (size.width == width && size.height == height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds listener lists and reposts every event to the main looper, so listeners run on the
     * main thread regardless of which thread raised the event.
     */
    private static class EventProvider implements ProviderStateListener<CameraParams>, OnCameraFailListener {
        private List<ProviderStateListener<CameraParams>> mCameraStateList = new ArrayList<>();
        private List<OnCameraFailListener> mFailList = new ArrayList<>();
        private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

        void addCameraStateListener(ProviderStateListener<CameraParams> listener) {
            // Null and duplicate listeners are ignored and only logged; removing one that is not
            // registered is likewise a logged no-op.
            if (listener == null || mCameraStateList.contains(listener)) {
                Timber.d("new CameraStateListener wasn't added");
                return;
            }
            mCameraStateList.add(listener);
            Timber.d("new CameraStateListener was added");
        }

        void removeCameraStateListener(ProviderStateListener<CameraParams> listener) {
            if (listener == null || !mCameraStateList.contains(listener)) {
                Timber.d("CameraStateListener wasn't removed");
                return;
            }
            mCameraStateList.remove(listener);
            Timber.d("CameraStateListener was removed");
        }

        void addOnCameraFailListener(OnCameraFailListener listener) {
            if (listener == null || mFailList.contains(listener)) {
                Timber.d("new OnCameraFailListener wasn't added");
                return;
            }
            mFailList.add(listener);
            Timber.d("new OnCameraFailListener was added");
        }

        void removeOnCameraFailListener(OnCameraFailListener listener) {
            if (listener == null || !mFailList.contains(listener)) {
                Timber.d("OnCameraFailListener wasn't removed");
                return;
            }
            mFailList.remove(listener);
            Timber.d("OnCameraFailListener was removed");
        }


        @Override
        public void onCameraFailed(CameraParams params) {
            Timber.e("Failed to open camera %s", params.id);
            // The params object is captured as passed; callers in this class always pass a copy.
            mMainThreadHandler.post(() -> {
                for (OnCameraFailListener listener : mFailList) {
                    listener.onCameraFailed(params);
                }
            });
        }

        @Override
        public void onProviderStarted(CameraParams params) {
            Timber.d("Camera " + params.id + " opened. Width: " + params.previewWidth + " height: " + params.previewHeight + " rotation: " + params.rotation);
            mMainThreadHandler.post(() -> {
                for (ProviderStateListener<CameraParams> listener : mCameraStateList) {
                    listener.onProviderStarted(params);
                }
            });
        }

        @Override
        public void onProviderStopped(CameraParams params) {
            Timber.d("Camera " + params.id + " closed");
            mMainThreadHandler.post(() -> {
                for (ProviderStateListener<CameraParams> listener : mCameraStateList) {
                    listener.onProviderStopped(params);
                }
            });
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DEVICE_ORIENTATION {
    }

    public static class CameraParams {
        public int id;
        public int previewWidth;
        public int previewHeight;
        public int rotation = 0;
        boolean frontFaced;

        public CameraParams(int id, int previewWidth, int previewHeight) {
            this.id = id;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }

        CameraParams(int id, int previewWidth, int previewHeight, boolean frontFaced, int rotation) {
            this(id, previewWidth, previewHeight);
            this.frontFaced = frontFaced;
            this.rotation = rotation;
        }

        /**
         * Copies all five fields, including frontFaced and rotation, which only this package can
         * set.
         */
        CameraParams getClone() {
            return new CameraParams(id, previewWidth, previewHeight, frontFaced, rotation);
        }
    }
}
