/*
 * Immutable result for one detected face attribute: which attribute, its string value, a
 * confidence and an ImageQualityRange. All values arrive through the single constructor and are
 * only read back through getters. The confidence is the one value changed on the way in.
 */
package com.ralnevio.facesdk.detection.response;

import com.ralnevio.facesdk.api.DoubleRounder;
import com.ralnevio.facesdk.detection.request.ImageQualityRange;
import com.ralnevio.facesdk.enums.DetectFacesAttribute;

public class DetectFacesAttributeResult {

    private final DetectFacesAttribute attribute;
    private final Double confidence;
    private final String value;

    private final ImageQualityRange range;

    /**
     * The parameter order is value then confidence, which differs from the field order, so callers
     * must pass them in this order.
     */
    public DetectFacesAttributeResult(DetectFacesAttribute attribute, String value, Double confidence,
                                      ImageQualityRange range) {
        this.attribute = attribute;
        // The confidence is rounded once here with DoubleRounder.roundToFourDecimals, so
        // getConfidence returns the rounded number and not the raw input.
        this.confidence = DoubleRounder.roundToFourDecimals(confidence);
        this.value = value;
        this.range = range;
    }

    /**
     *
     * @return Name of the face attribute
     */
    public DetectFacesAttribute getAttribute() {
        return attribute;
    }

    /**
     *
     * @return Confidence of detection of the attribute
     */
    public Double getConfidence() {
        return confidence;
    }

    /**
     *
     * @return ImageQualityRange value
     */
    public ImageQualityRange getRange() {
        return range;
    }

    /**
     *
     * @return String representation of attribute's value
     */
    public String getValue() {
        return value;
    }

}
