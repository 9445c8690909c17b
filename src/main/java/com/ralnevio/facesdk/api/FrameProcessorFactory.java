/*
 * Creates the CoreBridge-backed FrameProcessor as the DetectorCore implementation.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;

public class FrameProcessorFactory {
    public static DetectorCore create(Context context) {
        return new FrameProcessor(context);
    }
}
