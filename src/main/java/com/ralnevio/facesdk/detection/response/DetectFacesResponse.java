package com.ralnevio.facesdk.detection.response;

import com.ralnevio.facesdk.exception.DetectFacesErrorException;

/**
 * The answer to a detect faces request. TODO issue 7
 */
public class DetectFacesResponse {
    private final DetectFacesErrorException error;

    public DetectFacesResponse(DetectFacesErrorException error) {
        this.error = error;
    }

    public DetectFacesErrorException getError() {
        return error;
    }
}
