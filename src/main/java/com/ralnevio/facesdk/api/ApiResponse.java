/*
 * Immutable holder for a response body string, an optional ApiErrorException and a status code.
 */
package com.ralnevio.facesdk.api;

final class ApiResponse {
    final String message;
    final ApiErrorException error;
    final int statusCode;

    /**
     * This form leaves statusCode at 0, which a caller checking for a 200–299 range treats as
     * failure.
     */
    ApiResponse(String message, ApiErrorException error) {
        this.message = message;
        this.error = error;
        this.statusCode = 0;
    }

    ApiResponse(String message, ApiErrorException error, int statusCode) {
        this.message = message;
        this.error = error;
        this.statusCode = statusCode;
    }
}
