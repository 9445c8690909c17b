/*
 * A single hook that receives the HttpURLConnection before it is sent, so headers and timeouts can
 * still be set.
 */
package com.ralnevio.facesdk.listener;

import java.net.HttpURLConnection;

/**
 * Sees every request that the SDK sends, just before it is sent.
 */
public interface NetworkInterceptorListener {
    void onPrepareRequest(HttpURLConnection connection);
}
