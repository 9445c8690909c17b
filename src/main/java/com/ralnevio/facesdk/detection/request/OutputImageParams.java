/*
 * Pairs an output background colour with optional crop settings. Both are fixed at construction,
 * and either may be null.
 */
package com.ralnevio.facesdk.detection.request;

public class OutputImageParams {
    private final Integer backgroundColor;
    private final OutputImageCrop imageCropParams;

    public OutputImageParams(Integer backgroundColor, OutputImageCrop imageCropParams) {
        this.backgroundColor = backgroundColor;
        this.imageCropParams = imageCropParams;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public OutputImageCrop getImageCropParams() {
        return imageCropParams;
    }
}
