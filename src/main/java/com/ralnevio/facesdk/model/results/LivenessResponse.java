/*
 * Holds a liveness check's outcome and is built only through its Builder, since the constructor is
 * private. The builder starts with UNKNOWN liveness and null session data. setLiveness sets the
 * verdict, setSessionData fills the ids, frames and error in one call, and build copies whatever
 * is set at that moment. toString summarises the response without printing the frames themselves.
 */
package com.ralnevio.facesdk.model.results;

import android.graphics.Bitmap;

import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.exception.LivenessErrorException;

/**
 * The one response of a liveness check: the service's verdict, or the error that ended it.
 */
public class LivenessResponse {
    private final LivenessStatus liveness;
    private final LivenessErrorException exception;
    private final String sessionId;
    private final String transactionId;
    private final Bitmap[] frames;

    private LivenessResponse(Builder builder) {
        liveness = builder.liveness;
        exception = builder.exception;
        sessionId = builder.sessionId;
        transactionId = builder.transactionId;
        // The frames array is stored by reference, not copied, so changes made to it later show
        // through getFrames.
        frames = builder.frames;
    }

    public LivenessStatus getLiveness() {
        return liveness;
    }

    public LivenessErrorException getException() {
        return exception;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Bitmap[] getFrames() {
        return frames;
    }

    @Override
    public String toString() {
        // Prints only the error code and the frame count, so a null exception shows as null and a
        // null array as 0.
        return "LivenessResponse{liveness=" + liveness
                + ", error=" + (exception == null ? null : exception.getErrorCode())
                + ", sessionId=" + sessionId + ", transactionId=" + transactionId
                + ", frames=" + (frames == null ? 0 : frames.length) + "}";
    }

    public static class Builder {
        /**
         * The default, so a response built without setLiveness reports UNKNOWN rather than null.
         */
        private LivenessStatus liveness = LivenessStatus.UNKNOWN;
        private LivenessErrorException exception;
        private String sessionId;
        private String transactionId;
        private Bitmap[] frames;

        public Builder setLiveness(LivenessStatus liveness) {
            this.liveness = liveness;
            return this;
        }

        public Builder setException(LivenessErrorException exception) {
            this.exception = exception;
            return this;
        }

        /**
         * This also overwrites the exception, so calling it after setException with a null error
         * drops the earlier one: whichever of the two is called last wins.
         */
        public Builder setSessionData(String sessionId, String transactionId, LivenessErrorException exception, Bitmap[] frames) {
            this.sessionId = sessionId;
            this.transactionId = transactionId;
            this.exception = exception;
            this.frames = frames;
            return this;
        }

        public LivenessResponse build() {
            return new LivenessResponse(this);
        }
    }
}
