package com.ralnevio.facesdk.enums;

/**
 * The shape of an output image crop. TODO issue 7
 */
public enum OutputImageCropAspectRatio {
    RATIO_3X4(0);

    private final int value;

    OutputImageCropAspectRatio(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
