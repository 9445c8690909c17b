/*
 * Translates a service error code into the SDK's detect faces error code, for other code of the
 * package to call.
 */
package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.enums.DetectFacesErrorCode;

/**
 * Maps the service's error codes to the SDK's.
 */
final class BackendErrorCodes {
    /**
     * The service's code for a request it cannot read.
     */
    static final int UNREADABLE_REQUEST = 1;

    /**
     * A request the service cannot read failed as a request; any other service error is a failed
     * call.
     */
    static int toErrorCode(int backendCode) {
        // For example, 1 gives REQUEST_FAILED's code, while 0, 2 or a negative code all give
        // API_CALL_FAILED's code.
        return backendCode == UNREADABLE_REQUEST
                ? DetectFacesErrorCode.REQUEST_FAILED.getCode()
                : DetectFacesErrorCode.API_CALL_FAILED.getCode();
    }
}
