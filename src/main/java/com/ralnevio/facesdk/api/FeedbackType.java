/*
 * Names the kinds of feedback document by ordinal.
 */
package com.ralnevio.facesdk.api;

/**
 * What a feedback document reports: a captured result, feedback to show, or a frame update
 * (the core's timeout).
 */
public enum FeedbackType {
    CAPTURED,
    FEEDBACK,
    FRAME_UPDATED;

    /**
     * The ordinal of the type with that code, or -1 for an unknown code.
     */
    public static int ordinalOf(int type) {
        // For example, 2 gives 2 (FRAME_UPDATED) and 3 gives -1.
        return type >= 0 && type < values().length ? type : -1;
    }
}
