package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one request to the service over HttpURLConnection and turns the answer into an
 * ApiResponse.
 */
abstract class UploadTaskBase {
    protected final String baseUrl;
    protected final NetworkInterceptorListener listener;

    UploadTaskBase(String baseUrl, NetworkInterceptorListener listener) {
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    /**
     * An error that the answer's body reports, or null.
     */
    protected abstract ApiErrorException parseError(JSONObject json);

    protected abstract Exception parseException(JSONObject json);

    ApiResponse sendRequest(String url, Map<String, String> headers, byte[] body) {
        // TODO issue 3
        return new ApiResponse(null, new ApiErrorException(0));
    }
}
