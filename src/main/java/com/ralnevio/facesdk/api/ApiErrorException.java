/*
 * Checked exception that carries an integer code and an optional message, plus a second exception
 * attached through setException that is kept in its own field rather than as the standard cause.
 */
package com.ralnevio.facesdk.api;

final class ApiErrorException extends Exception {
    private int code;
    private Exception exception;

    public ApiErrorException(int code) {
        this.code = code;
    }

    public ApiErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
