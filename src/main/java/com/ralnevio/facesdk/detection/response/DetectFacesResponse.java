/*
 * Carries the result of a detect faces request as either a list of Detection values or an error,
 * both set once by the constructor. Each Detection holds a face's bounds together with its
 * attribute results, its image quality results, an optional cropped Bitmap and that crop's source
 * rectangle. All values are read through plain getters, and nothing here computes or checks them.
 */
package com.ralnevio.facesdk.detection.response;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevio.facesdk.exception.DetectFacesErrorException;

import java.util.List;

/**
 * The answer to a detect faces request: the faces found, or the error.
 */
public class DetectFacesResponse {
    private final List<Detection> detections;
    private final DetectFacesErrorException error;

    /**
     * Nothing here requires one of the two to be null, so a reader should test getError rather
     * than infer failure from the list.
     */
    public DetectFacesResponse(List<Detection> detections, DetectFacesErrorException error) {
        this.detections = detections;
        this.error = error;
    }

    /**
     * The faces found, or null with an error.
     */
    public List<Detection> getDetections() {
        return detections;
    }

    public DetectFacesErrorException getError() {
        return error;
    }

    /**
     * One face: where it is, its attributes, its image quality results and its crop, each as the
     * request asked.
     */
    public static class Detection {
        private final Rect rect;
        private final List<DetectFacesAttributeResult> attributes;
        private final List<ImageQualityResult> quality;
        /**
         * The crop and originalRect are separate from rect: rect bounds the face, while
         * originalRect bounds the crop in the source image.
         */
        private final Bitmap crop;
        private final Rect originalRect;

        /**
         * The lists and rectangles are stored as given, without copying, so later changes by
         * whoever built them show through the getters.
         */
        public Detection(Rect rect, List<DetectFacesAttributeResult> attributes, List<ImageQualityResult> quality,
                         Bitmap crop, Rect originalRect) {
            this.rect = rect;
            this.attributes = attributes;
            this.quality = quality;
            this.crop = crop;
            this.originalRect = originalRect;
        }

        /**
         * The face's bounds in the image, in pixels.
         */
        public Rect getRect() {
            return rect;
        }

        public List<DetectFacesAttributeResult> getAttributes() {
            return attributes;
        }

        public List<ImageQualityResult> getQuality() {
            return quality;
        }

        /**
         * The face cut out of the image, or null when no crop was asked for.
         */
        public Bitmap getCrop() {
            return crop;
        }

        /**
         * The crop's bounds in the image, when the request asked for them.
         */
        public Rect getOriginalRect() {
            return originalRect;
        }
    }
}
