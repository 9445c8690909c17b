/*
 * A checked exception that pairs a DetectFacesErrorCode with a free-text message. The code is
 * fixed at construction, and the message goes to Exception.
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.DetectFacesErrorCode;

public class DetectFacesErrorException extends Exception {
    private final DetectFacesErrorCode errorCode;

    public DetectFacesErrorException(DetectFacesErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DetectFacesErrorCode getErrorCode() {
        return errorCode;
    }
}
