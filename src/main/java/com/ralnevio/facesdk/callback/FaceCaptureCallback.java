/*
 * Implemented by the caller to receive the single FaceCaptureResponse of a face capture.
 */
package com.ralnevio.facesdk.callback;

import com.ralnevio.facesdk.model.results.FaceCaptureResponse;

/**
 * Receives the one response of a face capture.
 */
public interface FaceCaptureCallback {
    void onFaceCaptured(FaceCaptureResponse response);
}
