package com.ralnevio.facesdk.api;

/**
 * Stand-in for the native face core, which cannot be had here.
 */
public final class CoreBridge {
    // TODO issue 3 / 8

    public static DetectionResult init(String path) {
        return new DetectionResult(0, "{}", null, 1);
    }

    public static DetectionResult getStatus() {
        return new DetectionResult(0, "{}", null, 1);
    }

    public static DetectionResult processImage(FaceCaptureResult faceCaptureResult, int frameWidth, int frameHeight, int brightness, int battery, float horizontalViewAngle, float focalLength, Integer colorSpace) {
        return null;
    }

    public static DetectionResult processFrame(byte[] frame, String tag) {
        return null;
    }

    public static DetectionResult getDefaultResult() {
        return null;
    }
}
