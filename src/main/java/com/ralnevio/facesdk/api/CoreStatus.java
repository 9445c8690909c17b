/*
 * Names the core's states by ordinal.
 */
package com.ralnevio.facesdk.api;

/**
 * The core's state; ordinal 1 is ready.
 */
public enum CoreStatus {
    NOT_LOADED,
    READY,
    FAILED;

    /**
     * The ordinal of the state with that code, or -1 for an unknown code.
     */
    public static int fromCode(int code) {
        // An in-range code is returned as is: 1 gives 1, and 3 gives -1.
        return code >= 0 && code < values().length ? code : -1;
    }
}
