/*
 * Lets a parseException result carry a code that UploadTaskBase uses in place of the HTTP status.
 */
package com.ralnevio.facesdk.api;

/**
 * An error that the service's answer reports, with the SDK's code for it.
 */
class ResponseException extends Exception {
    private final int code;

    ResponseException(int code) {
        super("Service error " + code);
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
