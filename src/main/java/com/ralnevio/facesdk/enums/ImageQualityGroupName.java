package com.ralnevio.facesdk.enums;

public enum ImageQualityGroupName {
    IMAGE_CHARACTERISTICS
}
