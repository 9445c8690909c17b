/*
 * Two initialisation failures, whose names also serve as InitException's message.
 */
package com.ralnevio.facesdk.enums;

public enum InitErrorCode {
    /**
     * The face core could not be loaded.
     */
    MISSING_CORE,
    /**
     * The face core loaded but did not report itself ready.
     */
    INTERNAL_CORE_ERROR
}
