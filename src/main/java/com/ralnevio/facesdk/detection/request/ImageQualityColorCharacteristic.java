/*
 * Adds an Integer colour to an image quality characteristic and keeps it unchanged. The name and
 * recommended range go to the parent, and the custom range is still set through withCustomRange.
 */
package com.ralnevio.facesdk.detection.request;

import com.ralnevio.facesdk.enums.ImageQualityCharacteristicName;

/**
 * A quality characteristic judged against a colour, such as the background's.
 */
public class ImageQualityColorCharacteristic extends ImageQualityCharacteristic {
    private final Integer color;

    public ImageQualityColorCharacteristic(ImageQualityCharacteristicName characteristicName, ImageQualityRange recommendedRange, Integer color) {
        super(characteristicName, recommendedRange);
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
