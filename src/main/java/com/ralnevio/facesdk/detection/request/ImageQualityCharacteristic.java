/*
 * Describes one image quality check for a request: a characteristic name, the range the service
 * recommends, and an optional custom range. Name and recommended range are fixed at construction,
 * and the custom range stays null until it is set.
 */
package com.ralnevio.facesdk.detection.request;

import com.ralnevio.facesdk.enums.ImageQualityCharacteristicName;

public class ImageQualityCharacteristic {
    private final ImageQualityCharacteristicName characteristicName;
    private final ImageQualityRange recommendedRange;
    private ImageQualityRange customRange;

    public ImageQualityCharacteristic(ImageQualityCharacteristicName characteristicName, ImageQualityRange recommendedRange) {
        this.characteristicName = characteristicName;
        this.recommendedRange = recommendedRange;
    }

    /**
     * Replaces any earlier custom range, with null clearing it, and returns this same instance so
     * calls can chain.
     */
    public ImageQualityCharacteristic withCustomRange(ImageQualityRange customRange) {
        this.customRange = customRange;
        return this;
    }

    public ImageQualityCharacteristicName getCharacteristicName() {
        return characteristicName;
    }

    public ImageQualityRange getRecommendedRange() {
        return recommendedRange;
    }

    public ImageQualityRange getCustomRange() {
        return customRange;
    }
}
