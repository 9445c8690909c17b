/*
 * One callback, taking the transaction id and the upload outcome as a plain boolean.
 */
package com.ralnevio.facesdk.listener;

/**
 * Told when the video of a liveness transaction was uploaded; success means a 2xx answer.
 */
public interface IVideoEncoderCompletion {
    void onVideoRecorded(String transactionId, boolean success);
}
