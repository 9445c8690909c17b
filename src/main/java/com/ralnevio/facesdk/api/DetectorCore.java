/*
 * The contract the detector module uses to feed frames and images to the face core and to pause
 * it.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * The face core as the detector module drives it.
 */
public interface DetectorCore {
    /**
     * Takes a frame buffer with its size, rotation, camera side and license string.
     */
    DetectionResult processFrame(Context context, ByteBuffer buffer, int width, int height, int rotate, boolean isFrontCamera, String license);

    /**
     * The transaction travels in the FaceCaptureResult with the device and camera parameters;
     * zoomFactor is boxed, so it may be null.
     */
    DetectionResult processImage(FaceCaptureResult faceCaptureResult, int frameWidth, int frameHeight, int brightness, int battery, float horizontalViewAngle, float focalLength, Integer zoomFactor);

    boolean isPaused();

    DetectionResult getDefaultResult();

    void pause();
}
