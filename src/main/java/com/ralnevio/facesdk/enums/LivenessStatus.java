/*
 * Two verdicts; LivenessResponse.Builder starts from UNKNOWN until setLiveness is called.
 */
package com.ralnevio.facesdk.enums;

/**
 * The service's verdict on a liveness transaction.
 */
public enum LivenessStatus {
    PASSED,
    UNKNOWN
}
