package com.ralnevio.facesdk.api;

import android.content.Context;

import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import java.lang.ref.WeakReference;

/**
 * The liveness calls to the service.
 */
public class ApiRequest implements ApiRequestFactory.Callbacks {
    ApiRequestFactory.Callbacks.FaceCaptureCallback2 captureCallback;
    private final String baseUrl;
    private WeakReference<NetworkInterceptorListener> networkInterceptor;
    private ApiRequestFactory.Callbacks.LivenessCallback2 livenessCallback;

    public ApiRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setNetworkInterceptor(WeakReference<NetworkInterceptorListener> networkInterceptor) {
        this.networkInterceptor = networkInterceptor;
    }

    public void setLivenessCallback(WeakReference<ApiRequestFactory.Callbacks.LivenessCallback2> callback) {
        livenessCallback = callback.get();
    }

    public void sendDeviceState(String sessionId, int brightness, int battery) {
        // TODO issue 3
    }

    public void sendLivenessRequest(Context context, String tag, byte[] data, String metadata, String transactionId, String sessionId) {
        // TODO issue 3
    }

    public void release() {
        captureCallback = null;
        livenessCallback = null;
    }
}
