/*
 * Immutable outcome of one image quality characteristic: its group, the characteristic, the
 * measured value, a status and the ImageQualityRange it was reported with. The constructor
 * normalises two inputs before storing them. The characteristic arrives as a String and is turned
 * into an ImageQualityCharacteristicName, and the value is rounded to four decimals. The getters
 * return these stored forms.
 */
package com.ralnevio.facesdk.detection.response;

import com.ralnevio.facesdk.api.DoubleRounder;
import com.ralnevio.facesdk.detection.request.ImageQualityRange;
import com.ralnevio.facesdk.enums.ImageQualityCharacteristicName;
import com.ralnevio.facesdk.enums.ImageQualityGroupName;
import com.ralnevio.facesdk.enums.ImageQualityResultStatus;

public class ImageQualityResult {

    private final ImageQualityGroupName group;

    private final ImageQualityCharacteristicName name;

    private final ImageQualityRange range;

    private final ImageQualityResultStatus status;

    private final double value;

    public ImageQualityResult(ImageQualityGroupName group, String name,
                              ImageQualityResultStatus status, ImageQualityRange range, double value) {
        this.group = group;
        // The name is converted once through ImageQualityCharacteristicName.get, so getName
        // returns that enum result rather than the string passed in.
        this.name = ImageQualityCharacteristicName.get(name);
        this.status = status;
        this.range = range;
        // The value is a primitive double, so there is no null case here. getValue returns the
        // rounded figure, not the raw measurement.
        this.value = DoubleRounder.roundToFourDecimals(value);
    }

    /**
     *
     * @return Value of ImageQualityGroupName for which this result is applied
     */
    public ImageQualityGroupName getGroup() {
        return group;
    }

    /**
     *
     * @return Name for characteristic
     */
    public ImageQualityCharacteristicName getName() {
        return name;
    }

    /**
     *
     * @return Value of ImageQualityRange
     */
    public ImageQualityRange getRange() {
        return range;
    }

    /**
     *
     * @return Value of ImageQualityResultStatus
     */
    public ImageQualityResultStatus getStatus() {
        return status;
    }

    /**
     *
     * @return Value of image quality characteristic on input image
     */
    public double getValue() {
        return value;
    }

}
