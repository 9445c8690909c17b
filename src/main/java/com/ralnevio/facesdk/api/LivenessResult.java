/*
 * The immutable result of one liveness attempt, built by ApiRequest.sendLivenessRequest and read
 * through its getters.
 */
package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.model.results.LivenessResponse;

/**
 * The service's answer to one attempt: the response, whether it is final, and the retry reasons
 * as string resource ids.
 */
public class LivenessResult {
    private final LivenessResponse response;
    private final boolean isFinal;
    private final int[] retryReasons;

    /**
     * The reasons array is stored as given, not copied.
     */
    public LivenessResult(LivenessResponse response, boolean isFinal, int[] retryReasons) {
        this.response = response;
        this.isFinal = isFinal;
        this.retryReasons = retryReasons;
    }

    public LivenessResponse getResponse() {
        return response;
    }

    /**
     * ApiRequest sets this to true for any failed call.
     */
    public boolean isFinal() {
        return isFinal;
    }

    public int[] getRetryReasons() {
        // Null after a failed call; otherwise one resource id for each reason the service gave,
        // which may be none.
        return retryReasons;
    }
}
