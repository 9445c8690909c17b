package com.ralnevio.facesdk.api;

/**
 * The service client's parts that other request types plug into.
 */
final class ApiClient {
    /**
     * Turns an answer's body into an error, or null when it holds a result.
     */
    interface ResponseParser {
    }
}
