/*
 * Holds a min and max taken from the first two entries of an array. Later entries are ignored, and
 * a shorter array throws ArrayIndexOutOfBoundsException.
 */
package com.ralnevio.facesdk.detection.request;

public class ImageQualityRange {
    private final Double min;
    private final Double max;

    public ImageQualityRange(double[] range) {
        this.min = range[0];
        this.max = range[1];
    }

    public Double getMin() {
        return min;
    }

    public Double getMax() {
        return max;
    }
}
