package com.ralnevio.facesdk.api;

/**
 * Maps the service's error codes to the SDK's.
 */
final class BackendErrorCodes {
    static int toErrorCode(int backendCode) {
        // TODO issue 7
        return backendCode;
    }
}
