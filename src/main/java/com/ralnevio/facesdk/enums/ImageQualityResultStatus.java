package com.ralnevio.facesdk.enums;

public enum ImageQualityResultStatus {
    FALSE,
    TRUE,
    UNDETERMINED
}
