/*
 * Names the statuses of a core call by ordinal, with a range check for raw codes.
 */
package com.ralnevio.facesdk.api;

/**
 * The status of a core call; ordinal 4 is a frame the core skipped.
 */
public enum DetectionStatus {
    OK,
    NO_DATA,
    ERROR,
    ABORTED,
    SKIPPED;

    /**
     * The ordinal of the status with that code, or -1 for an unknown code.
     */
    public static int ordinalOf(int status) {
        // An in-range code passes unchanged: 4 gives 4, while 5 or -1 give -1.
        return status >= 0 && status < values().length ? status : -1;
    }
}
