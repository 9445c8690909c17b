/*
 * Face detector that hands camera frames and captured images to CoreBridge, first rotating YUV420
 * frames to match the camera orientation. The core is initialized once in the constructor, and the
 * result of that call is not checked.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;

import com.ralnevio.common.utils.CameraUtil;

import java.nio.ByteBuffer;

/**
 * Detector backed by CoreBridge. Constructing it initializes the core; once pause is called,
 * isPaused stays true.
 */
public class FrameProcessor implements DetectorCore {
    private boolean paused;

    public FrameProcessor(Context context) {
        String path = ResourceUtil.getResourcePath(context, "Regula/faceSdkResource.dat");
        CoreBridge.init(path);
    }

    @Override
    public DetectionResult processFrame(Context context, ByteBuffer buffer, int width, int height, int rotate, boolean isFrontCamera, String license) {

        // Frames are read through buffer.array(), so the buffer must be array-backed. At 90
        // degrees, front frames rotate by 90 and back frames by 270; at 270 the choice is
        // reversed. 180 rotates the same way for both cameras, and 0 or any other value passes the
        // data unrotated.
        byte[] imgData;
        switch (rotate) {
            case 0:
            default:
                imgData = buffer.array(); 
                break;
            case 90:
                imgData = buffer.array();
                if (isFrontCamera)
                    imgData = CameraUtil.rotateYUV420Degree90(imgData, width, height); 
                else
                    imgData = BitmapEncoder.rotateYUV420Degree270(imgData, width, height); 
                break;
            case 180:
                imgData = CameraUtil.rotateYUV420Degree180(buffer.array(), width, height); 
                break;
            case 270:
                imgData = buffer.array(); 
                if (isFrontCamera)
                    imgData = BitmapEncoder.rotateYUV420Degree270(imgData, width, height); 
                else
                    imgData = CameraUtil.rotateYUV420Degree90(imgData, width, height); 
                break;
        }
        return CoreBridge.processFrame(imgData, license);
    }

    /**
     * Passes all capture and device parameters through to the core unchanged.
     */
    @Override
    public DetectionResult processImage(FaceCaptureResult faceCaptureResult, int frameWidth, int frameHeight, int brightness, int battery, float horizontalViewAngle, float focalLength, Integer zoomFactor) {
        return CoreBridge.processImage(faceCaptureResult, frameWidth, frameHeight, brightness, battery, horizontalViewAngle, focalLength, zoomFactor);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public DetectionResult getDefaultResult() {
        return CoreBridge.getDefaultResult();
    }

    /**
     * processFrame and processImage do not check this flag themselves.
     */
    @Override
    public void pause() {
        paused = true;
    }
}
