/*
 * Bundles how an output face image is cropped: its aspect ratio, its size, a pad colour, and
 * whether the crop's bounds in the source image are returned. All four are set once and may be
 * null.
 */
package com.ralnevio.facesdk.detection.request;

import android.util.Size;

import com.ralnevio.facesdk.enums.OutputImageCropAspectRatio;

public class OutputImageCrop {
    private final OutputImageCropAspectRatio type;
    private final Size size;
    private final Integer padColor;
    private final Boolean returnOriginalRect;

    public OutputImageCrop(OutputImageCropAspectRatio type, Size size, Integer padColor, Boolean returnOriginalRect) {
        this.type = type;
        this.size = size;
        this.padColor = padColor;
        this.returnOriginalRect = returnOriginalRect;
    }

    public OutputImageCropAspectRatio getType() {
        return type;
    }

    public Size getSize() {
        return size;
    }

    public Integer getPadColor() {
        return padColor;
    }

    /**
     * Boxed, so it may be null, and unboxing it in a condition would then throw
     * NullPointerException.
     */
    public Boolean isReturnOriginalRect() {
        return returnOriginalRect;
    }
}
