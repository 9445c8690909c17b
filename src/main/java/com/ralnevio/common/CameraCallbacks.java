/*
 * Lets CameraFragment push camera events to its host activity, which must implement this
 * interface.
 */
package com.ralnevio.common;

/**
 * What CameraFragment reports to its activity.
 */
public interface CameraCallbacks {
    void onFrame(byte[] frame);

    void onCameraOpened(boolean success);
}
