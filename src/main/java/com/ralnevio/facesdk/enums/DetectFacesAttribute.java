package com.ralnevio.facesdk.enums;

/**
 * Face attributes a detect faces request can ask for. TODO issue 7
 */
public enum DetectFacesAttribute {
    AGE("Age"),
    EMOTION("Emotion"),
    GLASSES("Glasses");

    private final String value;

    DetectFacesAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
