// Stands in for the OrangeSignal camera library (not served): only what CameraActivity calls.
package com.orangesignal.android.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * The device's cameras and the settings of the one a {@link CameraView} has open. The flash and
 * focus members need that camera to be open.
 */
public class CameraHelper {

    private final CameraView mView;

    CameraHelper(CameraView view) {
        mView = view;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Whether the camera chosen by the view (open or not yet) faces the user.
     */
    public boolean isFaceCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mView.mCameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public List<String> getSupportedFlashModes() {
        return mView.mCamera.getParameters().getSupportedFlashModes();
    }

    public void setFlashMode(String mode) {
        Camera.Parameters params = mView.mCamera.getParameters();
        params.setFlashMode(mode);
        mView.mCamera.setParameters(params);
    }

    public List<String> getSupportedFocusModes() {
        return mView.mCamera.getParameters().getSupportedFocusModes();
    }

    public void setFocusMode(String mode) {
        Camera.Parameters params = mView.mCamera.getParameters();
        params.setFocusMode(mode);
        mView.mCamera.setParameters(params);
    }
}
