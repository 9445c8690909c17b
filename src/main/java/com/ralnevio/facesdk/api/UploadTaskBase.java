/*
 * Performs one blocking HTTP exchange and classifies its result. Subclasses decide how a JSON body
 * signals failure through parseError and parseException; sendRequest applies them in that order
 * and then falls back on the HTTP status. Because it blocks, callers run it on a worker thread, as
 * ApiRequest does on its executor.
 */
package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the service over HttpURLConnection and turns the answer into an
 * ApiResponse.
 */
abstract class UploadTaskBase {
    protected final String baseUrl;
    /**
     * May be null; when set, it sees the connection before any byte is sent.
     */
    protected final NetworkInterceptorListener listener;

    UploadTaskBase(String baseUrl, NetworkInterceptorListener listener) {
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    /**
     * An error that the answer's body reports, or null.
     */
    protected abstract ApiErrorException parseError(JSONObject json);

    /**
     * Consulted only when parseError returned null; a non-null result becomes the error and keeps
     * its message.
     */
    protected abstract Exception parseException(JSONObject json);

    /**
     * POSTs the body when one is given, else GETs. A JSON answer goes through parseError, then
     * parseException (kept as the error's exception, with a ResponseException's code); a non-2xx
     * answer that gives neither is an error with the status as its code. A network failure gives
     * status 0 and an error with code 0.
     */
    ApiResponse sendRequest(String url, Map<String, String> headers, byte[] body) {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet, so headers and method can still be set.
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Without a body the default method, GET, is used.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
            }
            // Called after the headers and method are set and before the body is written, so the
            // listener can add to or change both.
            if (listener != null)
                listener.onPrepareRequest(connection);
            if (body != null) {
                // Writing the body opens the connection; try-with-resources closes the stream
                // before the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Blocks until the response headers arrive; an IOException here goes to the catch
            // below.
            int status = connection.getResponseCode();
            // A status of 400 or above has its body on the error stream, which can be null; read
            // then returns an empty string.
            String message = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            ApiErrorException error = null;
            // A body that is not a JSON object leaves json null and skips both parsers.
            JSONObject json = toJson(message);
            if (json != null) {
                error = parseError(json);
                Exception exception = error == null ? parseException(json) : null;
                if (exception != null) {
                    // For example, a ResponseException(7) under HTTP 200 gives error code 7, while
                    // any other exception takes the status, 200.
                    error = new ApiErrorException(exception instanceof ResponseException
                            ? ((ResponseException) exception).getCode() : status, exception.getMessage());
                    error.setException(exception);
                }
            }
            // For example, HTTP 500 with a plain-text body and no parser error gives
            // ApiErrorException(500, body); a 3xx status is an error too.
            if (error == null && (status < 200 || status >= 300))
                error = new ApiErrorException(status, message);
            return new ApiResponse(message, error, status);
        } catch (IOException e) {
            // Code 0 marks a transport failure, with the exception kept on the error.
            ApiErrorException error = new ApiErrorException(0, e.getMessage());
            error.setException(e);
            return new ApiResponse(null, error);
        } finally {
            // Runs on every path, the returns above included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            // Decodes as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    /**
     * Non-JSON bodies are expected, so the parse failure becomes null instead of an exception.
     */
    private static JSONObject toJson(String message) {
        try {
            return new JSONObject(message);
        } catch (JSONException e) {
            return null;
        }
    }
}
