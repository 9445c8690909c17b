package com.ralnevio.facesdk.enums;

/**
 * All errors, which can happen during an init or running of an liveness process
 */
public enum LivenessErrorCode {
    /**
     * This error means that a context, which is passed to api method, is null.
     */
    CONTEXT_IS_NULL,

    /**
     * This error means that other process of liveness processing is in progress already.
     */
    IN_PROGRESS_ALREADY,

    /**
     * Device's camera does not support zoom
     */
    ZOOM_NOT_SUPPORTED,

    /**
     * System couldn't find an active license
     */
    NO_LICENSE,

    /**
     * Indicates that user cancelled operation.
     */
    CANCELLED,

    /**
     * This error occurs when a liveness processing took too long.
     */
    PROCESSING_TIMEOUT,

    /**
     * An API call failed.
     */
    API_CALL_FAILED,

    /**
     * Liveness verification process failed.
     */
    PROCESSING_FAILED,

    /**
     * This error means that an FaceSDK is not initialized yet
     */
    NOT_INITIALIZED,

    /**
     * This error means that permission to use a device's camera is not given.
     */
    CAMERA_NO_PERMISSION,

    /**
     * This error means that a device's camera is not available
     */
    CAMERA_NOT_AVAILABLE,

    /**
     * System couldn't get a frame from a device's camera
     */
    PROCESSING_FRAME_FAILED
}
