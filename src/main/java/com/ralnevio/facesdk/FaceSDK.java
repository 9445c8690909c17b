/*
 * Process-wide SDK object. A static instance is created at class load and reached through
 * Instance(). It stores host settings in fields inherited from FaceSdkSession and starts a
 * liveness session by opening LivenessCaptureActivity. Listener setters wrap their argument in a
 * WeakReference, so the host must keep its own strong reference as long as it needs the listener.
 * A start while a session is active is refused with an error response instead of starting another
 * session.
 */
package com.ralnevio.facesdk;

import android.content.Context;

import com.ralnevio.facesdk.callback.LivenessCallback;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.exception.LivenessErrorException;
import com.ralnevio.facesdk.listener.IVideoEncoderCompletion;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.LivenessResponse;

import java.lang.ref.WeakReference;

/**
 * The SDK's entry point for a host app: one instance, which starts liveness and holds the
 * settings that the SDK's screens read.
 */
public final class FaceSDK extends FaceSdkSession {
    private static final FaceSDK instance = new FaceSDK();
    private static final String VERSION = "1.0";

    /**
     * Package-private, so classes in this package can read it. Null until set, or after it is
     * cleared with null.
     */
    WeakReference<NetworkInterceptorListener> networkInterceptorListener;

    private FaceSDK() {
    }

    public static FaceSDK Instance() {
        return instance;
    }

    public String getFaceSdkVersion() {
        return VERSION;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setNetworkInterceptorListener(NetworkInterceptorListener listener) {
        // Passing null clears the listener; the weak reference lets the listener be collected once
        // the host drops it.
        networkInterceptorListener = listener == null ? null : new WeakReference<>(listener);
    }

    public void setVideoEncoderCompletion(IVideoEncoderCompletion completion) {
        videoEncoderCallback = completion == null ? null : new WeakReference<>(completion);
    }

    /**
     * Starts a liveness check; the callback hears exactly one LivenessResponse.
     */
    public void startLiveness(Context context, LivenessConfiguration configuration, LivenessCallback callback) {
        // A null context is checked first, so it wins over a running session. Either way the error
        // goes straight to the callback on this thread, and nothing is stored.
        if (context == null || sessionActive) {
            callback.onLivenessCompete(new LivenessResponse.Builder().setException(new LivenessErrorException(
                    context == null ? LivenessErrorCode.CONTEXT_IS_NULL : LivenessErrorCode.IN_PROGRESS_ALREADY)).build());
            return;
        }
        // Stored before the screen starts, so the session can report to it later.
        livenessCallback = callback;
        startCameraActivity(context, configuration, LivenessCaptureActivity.class);
    }
}
