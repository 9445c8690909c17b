/*
 * Describes a face detection request: a Bitmap plus either a DetectFacesConfiguration, set through
 * the public constructor, or a scenario name, set through one of the static factories. Each
 * factory passes a fixed scenario string to the private constructor, so a request built one way
 * has the other field null. getBase64Image turns the image into text form for sending.
 */
package com.ralnevio.facesdk.detection.request;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ralnevio.facesdk.api.BitmapEncoder;

public class DetectFacesRequest {
    /**
     * Scenario names are returned verbatim by getScenario, so changing a string changes what the
     * request reports.
     */
    private static final String ATTRIBUTES_ALL = "AttributesAll";
    private static final String CROP_ALL_FACES = "CropAllFaces";
    private static final String CROP_CENTRAL_FACE = "CropCentralFace";
    private static final String QUALITY_FULL = "QualityFull";
    private static final String QUALITY_ICAO = "QualityICAO";
    private static final String QUALITY_VISA_SCHENGEN = "QualityVisaSchengen";
    private static final String QUALITY_VISA_USA = "QualityVisaUSA";
    private static final String THUMBNAIL = "Thumbnail";
    private final Bitmap image;
    private String scenario;
    private DetectFacesConfiguration configuration;

    /**
     * Leaves scenario null, so getScenario returns null for requests built here.
     */
    public DetectFacesRequest(Bitmap image, DetectFacesConfiguration configuration ) {
        this.image = image;
        this.configuration = configuration;
    }

    private DetectFacesRequest(Bitmap image, String scenario) {
        this.image = image;
        this.scenario = scenario;
    }

    public static DetectFacesRequest allAttributesRequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, ATTRIBUTES_ALL);
    }

    public static DetectFacesRequest cropAllFacesRequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, CROP_ALL_FACES);
    }

    public static DetectFacesRequest cropCentralFaceRequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, CROP_CENTRAL_FACE);
    }

    public static DetectFacesRequest qualityFullRequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, QUALITY_FULL);
    }

    public static DetectFacesRequest qualityICAORequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, QUALITY_ICAO);
    }

    public static DetectFacesRequest qualityVisaSchengenRequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, QUALITY_VISA_SCHENGEN);
    }

    public static DetectFacesRequest qualityVisaUSARequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, QUALITY_VISA_USA);
    }

    public static DetectFacesRequest thumbnailRequestForImage(Bitmap image) {
        return new DetectFacesRequest(image, THUMBNAIL);
    }

    /**
     * Encodes again on every call rather than caching the result. A null image gives null instead
     * of an encoded string.
     */
    public String getBase64Image() {
        if (image == null)
            return null;

        // BitmapEncoder.encode supplies the bytes, and NO_WRAP keeps the Base64 output free of
        // line breaks.
        return Base64.encodeToString(BitmapEncoder.encode(image), Base64.NO_WRAP);
    }

    public DetectFacesConfiguration getConfiguration() {
        return configuration;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getScenario() {
        return scenario;
    }
}
