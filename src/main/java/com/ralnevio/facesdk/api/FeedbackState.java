/*
 * A mutable holder that ResultParser fills from one feedback document. Fields absent from the
 * document keep their default values.
 */
package com.ralnevio.facesdk.api;

import android.graphics.RectF;

/**
 * One feedback document of the core, as ResultParser reads it.
 */
public class FeedbackState {
    public int type;
    public String[] results;
    public String metadata;
    public ProcessingStage stage;
    public int targetSector;
    public int step;
    public FeedbackMessage message;
    /**
     * Set only when a message is present: either Alarm or Normal.
     */
    public MessageStyle messageStyle;
    public float progress;
    /**
     * Null when the document has no ovalRect.
     */
    public RectF ovalRect;
    public FeedbackInfo info;

    public static class FeedbackInfo {
        /**
         * Null when info has no hints array.
         */
        public HintInfo[] hints;

        public static class HintInfo {
            public HintStyle style;

            public enum HintStyle {
                NORMAL,
                ACCENT
            }
        }
    }
}
