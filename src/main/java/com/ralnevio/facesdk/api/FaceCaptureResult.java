/*
 * Outcome of sendDeviceState. A non-null error marks a failure, even when an id was already read.
 */
package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.exception.LivenessErrorException;

/**
 * A liveness transaction as the service prepared it, or the error that kept it from starting.
 */
public class FaceCaptureResult {
    public String transactionId;
    public String sessionId;
    public LivenessErrorException error;
}
