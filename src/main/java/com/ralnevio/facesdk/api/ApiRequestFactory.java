/*
 * Builds ApiRequest instances for a service URL and returns them typed as the Callbacks interface,
 * each with a weakly referenced network interceptor attached. The second factory method also
 * attaches a face-capture result callback. Callbacks groups the single-method result listeners for
 * liveness, face matching, face detection and face capture.
 */
package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.detection.response.DetectFacesResponse;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;

import java.lang.ref.WeakReference;

public final class ApiRequestFactory {
    public static Callbacks createRequest(String serviceUrl, WeakReference<NetworkInterceptorListener> listenerWeakReference) {
        ApiRequest request = new ApiRequest(serviceUrl);
        request.setNetworkInterceptor(listenerWeakReference);

        return request;
    }

    public static Callbacks createRequestWithCallback(String serviceUrl,
                                                      WeakReference<NetworkInterceptorListener> listenerWeakReference,
                                                      WeakReference<Callbacks.FaceCaptureResultCallback> callbackWeakReference) {
        ApiRequest request = new ApiRequest(serviceUrl);
        request.setNetworkInterceptor(listenerWeakReference);
        // The weak reference is unwrapped here, so from now on the request holds the callback
        // strongly; if the referent was already collected, captureCallback is null, and a null
        // callbackWeakReference itself throws NullPointerException.
        request.captureCallback = callbackWeakReference.get();
        return request;
    }

    public interface Callbacks {
        interface LivenessResultCallback {
            void onResponse(LivenessResult livenessResult);
        }

        interface MatchFacesCallback {
            void onResponse(MatchFacesResponse matchFacesResponse);
        }

        interface DetectFacesCallback {
            void onResponse(DetectFacesResponse detectFacesResponse);
        }

        interface FaceCaptureResultCallback {
            void onResponse(FaceCaptureResult faceCaptureResult);
        }
    }
}
