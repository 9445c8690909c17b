package com.ralnevio.facesdk.enums;

/**
 * Error codes for callback of a face capture process
 */
public enum FaceCaptureErrorCode {
    /**
     * Indicates that user cancelled operation.
     */
    CANCEL,

    /**
     * Camera is not available on a current device.
     */
    CAMERA_NOT_AVAILABLE,

    /**
     * Permissions for using camera are not given.
     */
    CAMERA_NO_PERMISSION,

    /**
     * This error means that other process of a face capturing is in progress already.
     */
    IN_PROGRESS_ALREADY,

    /**
     * This error means that a context, which is passed to api method, is null.
     */
    CONTEXT_IS_NULL,

    /**
     * This error means that a face capturing process ended by time out.
     */
    TIMEOUT,


    /**
     * This error means that an FaceSDK is not initialized yet
     */
    NOT_INITIALIZED;
}
