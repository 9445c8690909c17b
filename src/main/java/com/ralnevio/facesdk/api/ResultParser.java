package com.ralnevio.facesdk.api;

/**
 * Reads the core's feedback JSON.
 */
public final class ResultParser {
    /**
     * The feedback state, or null when the text does not parse.
     */
    public static FeedbackState parse(String json) {
        // TODO issue 3
        return null;
    }
}
