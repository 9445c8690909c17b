/*
 * Two camera failures, kept as plain constants with no numeric code.
 */
package com.ralnevio.facesdk.enums;

/**
 * Why the camera screen cannot show the camera.
 */
public enum CameraErrorCode {
    CAMERA_NO_PERMISSION,
    CAMERA_NOT_AVAILABLE
}
