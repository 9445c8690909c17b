/*
 * Runs one camera's preview inside a TextureView and passes each NV21 frame to the host activity
 * through CameraCallbacks. The camera opens in onResume and is released in onPause. openCamera
 * applies the pending preview-size and frame-rate choices, sizes the view from the frame, and
 * starts the preview. It starts at once if the texture is ready, and otherwise
 * onSurfaceTextureAvailable starts it. Frames arrive in two reused buffers that onPreviewFrame
 * hands back after each delivery. The setters only take effect at the next open, so call them
 * before onResume or follow them with switchCamera.
 */
package com.ralnevio.common;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralnevio.common.utils.RegulaLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens the android.hardware.Camera in its "cameraID" argument, shows its preview and hands every
 * preview frame to the activity's CameraCallbacks.
 */
public class CameraFragment extends Fragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    /**
     * Set from the arguments in onCreate; -1 when the argument is missing, which openCamera
     * reports as a failed open.
     */
    private int cameraId;
    private Camera camera;
    /**
     * Null while no camera is open; the flash and view-angle getters read it.
     */
    private Camera.Parameters parameters;
    /**
     * One instance, refilled by Camera.getCameraInfo for the current id on every open, before
     * Camera.open is tried.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private TextureView textureView;
    /**
     * Zero until the first open; onMeasure then falls back to the measure spec's height.
     */
    private int frameWidth;
    private int frameHeight;
    private int wantedWidth;
    private int wantedHeight;
    private int previewSizeType;
    private boolean fixedFps;

    public CameraFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraId = requireArguments().getInt("cameraID", -1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        textureView = new TextureView(requireContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A portrait view over the landscape frame: full width, and the height that keeps
                // the frame's aspect ratio (640x480 frames on a 480 wide view give 640).
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = frameHeight == 0 ? MeasureSpec.getSize(heightMeasureSpec) : width * frameWidth / frameHeight;
                setMeasuredDimension(width, height);
            }
        };
        // The fragment is its own listener, so the preview can start when the surface appears
        // after the camera has opened.
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    /**
     * Reports onCameraOpened(false) when there is no such camera or it does not open. The frame
     * size, orientation and facing stay readable after the camera is released.
     */
    private void openCamera() {
        // Throws ClassCastException unless the host activity implements CameraCallbacks.
        CameraCallbacks callbacks = (CameraCallbacks) requireActivity();
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            RegulaLog.e("No camera with id " + cameraId);
            callbacks.onCameraOpened(false);
            return;
        }
        Camera.getCameraInfo(cameraId, cameraInfo);
        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be
            // reached; the failure is reported instead of crashing.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            RegulaLog.e(e);
            callbacks.onCameraOpened(false);
            return;
        }
        parameters = camera.getParameters();
        // NV21 is the layout that the buffer size below, CameraUtil and VideoEncoder all expect.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Picks the supported size with the smallest sum of width and height differences; the
        // strict less-than keeps the first of equal candidates. With 1280x720 wanted, 1280x960
        // (distance 240) wins over 1920x1080 (distance 1000).
        if (previewSizeType != 0) {
            Camera.Size closest = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (closest == null || distance(size) < distance(closest))
                    closest = size;
            }
            parameters.setPreviewSize(closest.width, closest.height);
        }
        if (fixedFps) {
            // The fastest range whose minimum equals its maximum, if the camera has one.
            int[] fixed = null;
            // Example: ranges [15000,15000], [30000,30000] and [15000,30000] give [30000,30000].
            // Without any fixed range, the camera's default range stays.
            for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                if (range[0] == range[1] && (fixed == null || range[1] > fixed[1]))
                    fixed = range;
            }
            if (fixed != null)
                parameters.setPreviewFpsRange(fixed[0], fixed[1]);
        }
        // All choices go in one setParameters call, and the preview size is read back afterwards
        // so the frame fields hold what the camera accepted.
        camera.setParameters(parameters);
        Camera.Size size = parameters.getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // The screen is held in portrait: the front camera's preview turns the other way.
        camera.setDisplayOrientation(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - cameraInfo.orientation) % 360 : cameraInfo.orientation);
        // With buffers, the camera fills only the arrays added below and drops frames while none
        // is free.
        camera.setPreviewCallbackWithBuffer(this);
        // NV21 uses 12 bits per pixel, so a 640x480 frame needs 640*480*12/8 = 460800 bytes.
        int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        // Two buffers let the camera fill one while the activity still holds the other.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        // If the surface is not ready yet, onSurfaceTextureAvailable starts the preview once it
        // appears.
        if (textureView.isAvailable())
            startPreview(textureView.getSurfaceTexture());
        // Re-measures the view now that the frame size is known, so its height follows the new
        // aspect ratio.
        textureView.requestLayout();
        callbacks.onCameraOpened(true);
    }

    /**
     * Manhattan distance from the wanted size; both wanted values are 0 unless setPreviewSize was
     * called.
     */
    private int distance(Camera.Size size) {
        return Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
    }

    /**
     * Called from openCamera or the surface listener, whichever comes second. A failed
     * setPreviewTexture leaves the camera open without a preview.
     */
    private void startPreview(SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            RegulaLog.e(e);
            return;
        }
        camera.startPreview();
    }

    private void closeCamera() {
        // Lets onPause run when the open failed or no camera was ever opened.
        if (camera == null)
            return;
        // The callback is removed first so no further frame reaches onPreviewFrame while the
        // camera stops.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // With parameters null, isFlashLightOn and checkIfTorchAvailable return false until the
        // next open.
        parameters = null;
    }

    /**
     * The buffer goes back to the camera once the activity has had the frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ((CameraCallbacks) requireActivity()).onFrame(data);
        // Returning the same array keeps the two-buffer cycle going. The activity must be done
        // with the bytes when onFrame returns, as the camera writes into them again.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // Null when the camera is closed or failed to open; in the first case openCamera starts
        // the preview itself later.
        if (camera != null)
            startPreview(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // True lets the TextureView release the SurfaceTexture itself. A later
        // onSurfaceTextureAvailable attaches the preview again if the camera is open.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    /**
     * The preview size in use, landscape as the camera gives it.
     */
    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * The preview's size on screen.
     */
    public int getPreviewWidth() {
        // Zero until the view has been laid out.
        return textureView.getWidth();
    }

    public int getPreviewHeight() {
        return textureView.getHeight();
    }

    public int getCameraOrientation() {
        return cameraInfo.orientation;
    }

    public int getCameraFacing() {
        return cameraInfo.facing;
    }

    /**
     * 0 when the camera does not report it (as the Robolectric camera does not).
     */
    public float getHorizontalViewAngle() {
        // The raw key is checked first so a missing value is not parsed. parameters must be
        // non-null, so call this only while the camera is open.
        return parameters.get("horizontal-view-angle") == null ? 0f : parameters.getHorizontalViewAngle();
    }

    /**
     * 0 when the camera does not report it.
     */
    public float getFocalLength() {
        return parameters.get("focal-length") == null ? 0f : parameters.getFocalLength();
    }

    public boolean isFlashLightOn() {
        return parameters != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
    }

    public boolean checkIfTorchAvailable() {
        // getSupportedFlashModes returns null on a camera without flash modes, which the middle
        // check handles.
        return parameters != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void flashLight(boolean on) {
        // Needs an open camera, as camera and parameters are both null after closeCamera. The
        // change is written straight to the running camera.
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /**
     * Closes the open camera and opens the one given; onCameraOpened is reported again.
     */
    public void switchCamera(int cameraId) {
        // Releasing the current camera first frees it before the new id is opened; pending setter
        // values and a new frame size apply here too.
        closeCamera();
        this.cameraId = cameraId;
        openCamera();
    }

    /**
     * Takes effect when the camera opens: the fastest fixed frame rate range, if there is one.
     */
    public void setFixedFps(boolean fixedFps) {
        this.fixedFps = fixedFps;
    }

    /**
     * The wanted preview size; the closest supported one is used when the camera opens, unless
     * the size type is 0.
     */
    public void setPreviewSize(int width, int height) {
        wantedWidth = width;
        wantedHeight = height;
    }

    /**
     * 0 (the default) keeps the camera's own preview size; any other type uses setPreviewSize's.
     */
    public void setPreviewSizeType(int type) {
        previewSizeType = type;
    }

    /**
     * ByteBuffer.wrap shares the array rather than copying it, so the contents change once the
     * camera reuses that buffer.
     */
    public ByteBuffer getByteBuffer(byte[] frame) {
        return frame == null ? null : ByteBuffer.wrap(frame);
    }
}
