package com.ralnevio.common;

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;

/**
 * Opens the android.hardware.Camera in its "cameraID" argument, shows its preview and hands every
 * preview frame to the activity's CameraCallbacks.
 */
public class CameraFragment extends Fragment {

    public CameraFragment() {
    }

    // TODO issue 4: the camera itself

    public int getFrameWidth() {
        return 1280;
    }

    public int getFrameHeight() {
        return 720;
    }

    public int getPreviewWidth() {
        return 720;
    }

    public int getPreviewHeight() {
        return 1280;
    }

    public int getCameraOrientation() {
        return 270;
    }

    public int getCameraFacing() {
        return 1;
    }

    public float getHorizontalViewAngle() {
        return 60f;
    }

    public float getFocalLength() {
        return 4f;
    }

    public boolean isFlashLightOn() {
        return false;
    }

    public boolean checkIfTorchAvailable() {
        return false;
    }

    public void flashLight(boolean on) {
    }

    public void switchCamera(int cameraId) {
    }

    public void setFixedFps(boolean fixedFps) {
    }

    public void setPreviewSize(int width, int height) {
    }

    public void setPreviewSizeType(int type) {
    }

    public ByteBuffer getByteBuffer(byte[] frame) {
        return frame == null ? null : ByteBuffer.wrap(frame);
    }
}
