/*
 * Three constants whose declaration order is their received value, so reordering them changes what
 * each number means.
 */
package com.ralnevio.facesdk.enums;

/**
 * The groups of image quality characteristics; the service sends a group as its ordinal.
 */
public enum ImageQualityGroupName {
    IMAGE_CHARACTERISTICS,
    FACE_SIZE,
    BACKGROUND
}
