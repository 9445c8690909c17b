/*
 * Pairs each detect faces error with a fixed numeric code and turns a received code back into a
 * constant.
 */
package com.ralnevio.facesdk.enums;

/**
 * Errors of a detect faces request, with the SDK's numeric code of each.
 */
public enum DetectFacesErrorCode {
    /**
     * The request could not be built or sent, or the service could not read it.
     */
    REQUEST_FAILED(0),
    /**
     * The service answered with an error.
     */
    API_CALL_FAILED(1),
    /**
     * The answer is not the service's: it holds no "code".
     */
    INVALID_RESPONSE(7),
    /**
     * The answer holds no "results".
     */
    NO_RESULTS(11);

    /**
     * The codes are not contiguous (0, 1, 7, 11), so the ordinal cannot stand in for them.
     */
    private final int code;

    DetectFacesErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant with that code; API_CALL_FAILED for any other code.
     */
    public static DetectFacesErrorCode get(int code) {
        // For example, get(7) gives INVALID_RESPONSE, while get(5) matches nothing and falls
        // through to the default.
        for (DetectFacesErrorCode errorCode : values())
            if (errorCode.code == code)
                return errorCode;
        return API_CALL_FAILED;
    }
}
