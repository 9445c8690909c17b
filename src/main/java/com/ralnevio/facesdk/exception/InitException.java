/*
 * A checked exception carrying an InitErrorCode whose constant name becomes the message, so the
 * code must not be null.
 */
package com.ralnevio.facesdk.exception;

import com.ralnevio.facesdk.enums.InitErrorCode;

public class InitException extends Exception {
    private final InitErrorCode errorCode;

    public InitException(InitErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public InitErrorCode getErrorCode() {
        return errorCode;
    }
}
