/*
 * Lets the capture screen ask a module whether it is busy, and stop or cancel it.
 */
package com.ralnevio.facesdk.api;

/**
 * A face module as the capture screen holds it.
 */
public interface FaceModule {
    boolean isBusy();

    void stop();

    void cancel();
}
