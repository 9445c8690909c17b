/*
 * Static helpers that send messages and exceptions to logcat under one fixed tag. The exception
 * forms use the exception's toString as the message and attach its stack trace.
 */
package com.ralnevio.common.utils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log with one tag.
 */
public final class RegulaLog {
    private static final String TAG = "FaceSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(Exception e) {
        Log.d(TAG, e.toString(), e);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
