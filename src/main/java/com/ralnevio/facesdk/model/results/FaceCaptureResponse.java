/*
 * Holds at most one FaceCaptureException and is built only through its Builder, since the
 * constructor is private. A response built without setException carries a null exception.
 */
package com.ralnevio.facesdk.model.results;

import com.ralnevio.facesdk.exception.FaceCaptureException;

/**
 * The one response of a face capture.
 */
public class FaceCaptureResponse {
    private final FaceCaptureException exception;

    private FaceCaptureResponse(Builder builder) {
        exception = builder.exception;
    }

    public FaceCaptureException getException() {
        return exception;
    }

    public static class Builder {
        private FaceCaptureException exception;

        public Builder setException(FaceCaptureException exception) {
            this.exception = exception;
            return this;
        }

        /**
         * Each call builds a new response from the builder's current field, so one builder can
         * produce several responses.
         */
        public FaceCaptureResponse build() {
            return new FaceCaptureResponse(this);
        }
    }
}
