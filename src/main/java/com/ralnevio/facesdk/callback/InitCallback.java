/*
 * Implemented by the caller; success gives the outcome, and error explains a failed
 * initialisation.
 */
package com.ralnevio.facesdk.callback;

import com.ralnevio.facesdk.exception.InitException;

/**
 * Receives the outcome of the core initialisation; the exception is null on success.
 */
public interface InitCallback {
    void onInitCompleted(boolean success, InitException error);
}
