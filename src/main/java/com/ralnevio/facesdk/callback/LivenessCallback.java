/*
 * Implemented by the caller to receive the single response of a liveness check.
 */
package com.ralnevio.facesdk.callback;

import com.ralnevio.facesdk.model.results.LivenessResponse;

/**
 * Receives the one response of a liveness check.
 */
public interface LivenessCallback {
    void onLivenessCompete(LivenessResponse response);
}
