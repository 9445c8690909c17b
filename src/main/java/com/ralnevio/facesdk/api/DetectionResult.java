/*
 * A plain mutable holder filled by a DetectorCore call; all fields are public.
 */
package com.ralnevio.facesdk.api;

/**
 * What one core call returns: a status, a JSON document, an image payload and a code.
 */
public class DetectionResult {
    public int status;
    public String json;
    public byte[] image;
    public int code;

    /**
     * Leaves status and code at 0 and the references null.
     */
    public DetectionResult() {
    }

    public DetectionResult(int status, String json, byte[] image, int code) {
        this.status = status;
        this.json = json;
        this.image = image;
        this.code = code;
    }
}
