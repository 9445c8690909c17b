/*
 * Mutable options of a detect faces request: the attributes to evaluate, custom quality checks,
 * output image parameters, and whether only the central face is used. Every field stays null until
 * it is set, and the setters store what they are given without copying.
 */
package com.ralnevio.facesdk.detection.request;

import com.ralnevio.facesdk.enums.DetectFacesAttribute;

import java.util.List;

public class DetectFacesConfiguration {
    /**
     * The caller's list itself is stored, so changing that list afterwards changes this
     * configuration.
     */
    private List<DetectFacesAttribute> attributes;
    private List<ImageQualityCharacteristic> customQuality;
    private OutputImageParams outputImageParams;
    /**
     * Boxed, so null means not set, which is distinct from false.
     */
    private Boolean onlyCentralFace;

    public List<DetectFacesAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<DetectFacesAttribute> attributes) {
        this.attributes = attributes;
    }

    public List<ImageQualityCharacteristic> getCustomQuality() {
        return customQuality;
    }

    public void setCustomQuality(List<ImageQualityCharacteristic> customQuality) {
        this.customQuality = customQuality;
    }

    public OutputImageParams getOutputImageParams() {
        return outputImageParams;
    }

    public void setOutputImageParams(OutputImageParams outputImageParams) {
        this.outputImageParams = outputImageParams;
    }

    public Boolean getOnlyCentralFace() {
        return onlyCentralFace;
    }

    public void setOnlyCentralFace(Boolean onlyCentralFace) {
        this.onlyCentralFace = onlyCentralFace;
    }
}
