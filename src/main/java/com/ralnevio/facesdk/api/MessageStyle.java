package com.ralnevio.facesdk.api;

/**
 * Visual style for a feedback message: either normal or alarm.
 */
public enum MessageStyle {
    /**
     * Indicates normal message style.
     */
    eFL_MessageStyle_Normal,
    /**
     * Indicates alarm message style.
     */
    eFL_MessageStyle_Alarm
}
