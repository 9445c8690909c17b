/*
 * Maps each face attribute a request can ask for to the string name the service uses, and looks a
 * name up again.
 */
package com.ralnevio.facesdk.enums;

/**
 * Face attributes a detect faces request can ask for.
 */
public enum DetectFacesAttribute {
    /**
     * Whether the face wears glasses: "yes" or "no".
     */
    GLASSES("Glasses"),
    /**
     * The head's tilt in the image plane, in degrees.
     */
    HEAD_ROLL("HeadRoll");

    private final String value;

    DetectFacesAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A linear scan with an exact, case-sensitive match. An unknown name returns null, and so does
     * a null argument, because equals is called on the constant's value.
     */
    public static DetectFacesAttribute get(String value) {
        for (DetectFacesAttribute attribute : values())
            if (attribute.value.equals(value))
                return attribute;
        return null;
    }
}
