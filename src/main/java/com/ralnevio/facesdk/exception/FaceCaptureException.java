/*
 * A checked exception whose message is the error code's constant name, so a null code throws
 * NullPointerException in the constructor.
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.FaceCaptureErrorCode;

public class FaceCaptureException extends Exception {
    private final FaceCaptureErrorCode errorCode;

    public FaceCaptureException(FaceCaptureErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public FaceCaptureErrorCode getErrorCode() {
        return errorCode;
    }
}
