package com.ralnevio.facesdk.enums;

/**
 * Errors of a detect faces request.
 */
public enum DetectFacesErrorCode {
    /**
     * The request could not be built or sent.
     */
    REQUEST_FAILED,
    /**
     * The service answered with an error or with a body that does not hold results.
     */
    API_CALL_FAILED
}
