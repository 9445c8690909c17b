package com.ralnevio.facesdk.enums;

/**
 * Image quality characteristics. TODO issue 7
 */
public enum ImageQualityCharacteristicName {
    IMAGE_WIDTH("ImageWidth");

    private final String value;

    ImageQualityCharacteristicName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ImageQualityCharacteristicName get(String value) {
        for (ImageQualityCharacteristicName name : values())
            if (name.value.equals(value))
                return name;
        return null;
    }
}
