package com.ralnevio.facesdk.enums;

/**
 * An enum to skip liveness preparation screens.
 */
public enum LivenessSkipStep {

    /**
     * Liveness preparation screen will not be shown
     */
    START_STEP,

    /**
     * Liveness confirmation (done) screen will not be shown
     */
    DONE_STEP
}
