package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.detection.response.DetectFacesResponse;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;

import java.lang.ref.WeakReference;

/**
 * Builds ApiRequest objects and exposes them only through the Callbacks type.
 */
public final class ApiRequestFactory {
    /**
     * The network interceptor is handed over as a weak reference.
     */
    public static Callbacks createRequest(String sessionId, WeakReference<NetworkInterceptorListener> listenerWeakReference) {
        ApiRequest request = new ApiRequest(sessionId);
        request.setNetworkInterceptor(listenerWeakReference);

        return request;
    }

    public static Callbacks createRequestWithCallback(String sessionId,
                                                      WeakReference<NetworkInterceptorListener> listenerWeakReference,
                                                      WeakReference<Callbacks.FaceCaptureCallback2> callbackWeakReference) {
        ApiRequest request = new ApiRequest(sessionId);
        request.setNetworkInterceptor(listenerWeakReference);
        // Reads the weak reference once and holds the callback strongly. If the reference was
        // already cleared, the request gets null. The reference object itself must not be null.
        request.captureCallback = callbackWeakReference.get();
        return request;
    }

    public interface Callbacks {
        interface LivenessCallback2 {
            void onResponse(LivenessResult livenessResult);
        }

        interface MatchFacesCallback {
            void onResponse(MatchFacesResponse matchFacesResponse);
        }

        interface DetectFacesCallback {
            void onResponse(DetectFacesResponse detectFacesResponse);
        }

        interface FaceCaptureCallback2 {
            void onResponse(FaceCaptureResult faceCaptureResult);
        }
    }
}
