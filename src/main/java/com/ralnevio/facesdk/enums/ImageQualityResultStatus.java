/*
 * Declaration order gives 0 FALSE, 1 TRUE and 2 UNDETERMINED, so reordering would change what
 * received values mean.
 */
package com.ralnevio.facesdk.enums;

/**
 * Whether a measured value lies in its range; the service sends a status as its ordinal.
 */
public enum ImageQualityResultStatus {
    FALSE,
    TRUE,
    UNDETERMINED
}
