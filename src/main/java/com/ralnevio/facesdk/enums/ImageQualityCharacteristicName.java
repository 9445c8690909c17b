/*
 * Maps each image quality characteristic to the string name the service uses, with get for the
 * reverse lookup.
 */
package com.ralnevio.facesdk.enums;

/**
 * Image quality characteristics that the service measures.
 */
public enum ImageQualityCharacteristicName {
    /**
     * Width of the image, in pixels.
     */
    IMAGE_WIDTH("ImageWidth"),
    /**
     * Height of the image, in pixels.
     */
    IMAGE_HEIGHT("ImageHeight"),
    /**
     * Width of the face as a share of the image's width.
     */
    FACE_WIDTH_RATIO("FaceWidthRatio"),
    /**
     * How close the background's mean colour is to a given colour: 1 is the same colour.
     */
    BACKGROUND_COLOR_MATCH("BackgroundColorMatch");

    /**
     * The wire name, distinct from the constant's Java name; getValue returns it and get matches
     * on it.
     */
    private final String value;

    ImageQualityCharacteristicName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An exact, case-sensitive match over all constants. An unknown or null name gives null rather
     * than an exception, so callers must handle a name they do not know.
     */
    public static ImageQualityCharacteristicName get(String value) {
        for (ImageQualityCharacteristicName name : values())
            if (name.value.equals(value))
                return name;
        return null;
    }
}
