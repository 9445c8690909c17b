/*
 * A checked exception carrying a LivenessErrorCode. The constant's name becomes the message, so
 * passing null throws NullPointerException before the field is set.
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.LivenessErrorCode;

public class LivenessErrorException extends Exception {
    private final LivenessErrorCode errorCode;

    public LivenessErrorException(LivenessErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public LivenessErrorCode getErrorCode() {
        return errorCode;
    }
}
