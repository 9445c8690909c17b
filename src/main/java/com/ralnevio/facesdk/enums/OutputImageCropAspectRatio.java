/*
 * Each ratio carries an explicit integer value, 0 for 3x4 and 1 for 1x1, read through getValue
 * rather than the ordinal.
 */
package com.ralnevio.facesdk.enums;

/**
 * The shape of an output image crop, width to height.
 */
public enum OutputImageCropAspectRatio {
    RATIO_3X4(0),
    RATIO_1X1(1);

    private final int value;

    OutputImageCropAspectRatio(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
