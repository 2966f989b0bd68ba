/*
 * Callback receiving the parameters of a camera that failed to open.
 */
package com.prinorix.videorecording.core.camera;

public interface OnCameraFailListener {
    void onCameraFailed(CameraProvider.CameraParams params);
}
