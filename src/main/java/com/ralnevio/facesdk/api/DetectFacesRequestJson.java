/*
 * Serializes a face detection request into a JSON string with a processParam object and a base64
 * image. toJsonString drives the work: buildProcessParams adds the scenario and configuration
 * fields and hands attributes, quality, output colors and crop to the put helpers, each of which
 * writes its key into the given object only when its input is present. The helpers catch
 * JSONException themselves, so a bad value drops that fragment rather than the whole request.
 */
package com.ralnevio.facesdk.api;

import android.graphics.Color;
import android.util.Size;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.detection.request.DetectFacesConfiguration;
import com.ralnevio.facesdk.detection.request.DetectFacesRequest;
import com.ralnevio.facesdk.detection.request.ImageQualityCharacteristic;
import com.ralnevio.facesdk.detection.request.ImageQualityColorCharacteristic;
import com.ralnevio.facesdk.detection.request.ImageQualityRange;
import com.ralnevio.facesdk.detection.request.OutputImageCrop;
import com.ralnevio.facesdk.detection.request.OutputImageParams;
import com.ralnevio.facesdk.enums.DetectFacesAttribute;
import com.ralnevio.facesdk.enums.DetectFacesErrorCode;
import com.ralnevio.facesdk.exception.DetectFacesErrorException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DetectFacesRequestJson {

    private final DetectFacesRequest request;

    DetectFacesRequestJson(DetectFacesRequest request) {
        this.request = request;
    }

    /**
     * Returns the serialized request, or throws REQUEST_FAILED with "Input request error" when the
     * request is null or any exception escapes while building it; the caught exception is only
     * logged.
     */
    static String toJsonString(DetectFacesRequest request) throws DetectFacesErrorException {
        DetectFacesRequestJson parser = new DetectFacesRequestJson(request);
        String requestString = null;
        if (request != null) {
            try {
                JSONObject requestJson = new JSONObject();
                JSONObject processParam = parser.buildProcessParams(request);
                requestJson.put("processParam", processParam);
                // Logged before the image is added, so the log line carries only the processing
                // parameters and not the base64 image data.
                RegulaLog.d("detectFacesRequest = " + requestJson);
                requestJson.put("image", request.getBase64Image());
                requestString = requestJson.toString();
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }

        if (requestString == null) {
            throw new DetectFacesErrorException(DetectFacesErrorCode.REQUEST_FAILED, "Input request error");
        } else {
            return requestString;
        }
    }

    /**
     * Keys appear only for values that are set: a null scenario, configuration or onlyCentralFace
     * leaves that key out, so a request with none of them yields an empty processParam object.
     */
    JSONObject buildProcessParams(DetectFacesRequest request) {
        JSONObject processParam = new JSONObject();
        try {
            if (request.getScenario() != null) {
                processParam.put("scenario", request.getScenario());
            }

            if (request.getConfiguration() != null) {
                DetectFacesConfiguration configuration = request.getConfiguration();
                if (configuration.getOnlyCentralFace() != null) {
                    processParam.put("onlyCentralFace", configuration.getOnlyCentralFace().booleanValue());
                }
                putAttributes(processParam, configuration.getAttributes());
                putQuality(processParam, configuration.getCustomQuality());
                OutputImageParams imageParams = configuration.getOutputImageParams();
                if (imageParams != null) {

                    JSONObject params = new JSONObject();
                    putColor(params, "backgroundColor", imageParams.getBackgroundColor());
                    putCrop(params, imageParams.getImageCropParams());
                    // Skips outputImageParams when neither a background color nor a typed crop was
                    // written; for example, a null color and a null crop leave params empty, and
                    // it is dropped.
                    if (params.length() != 0) {
                        processParam.put("outputImageParams", params);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return processParam;

    }

    /**
     * Writes "range" as a two-element [min, max] array only when both bounds are set; min 0.5 and
     * max 1.0 give "range": [0.5, 1.0], while a missing bound omits the key.
     */
    void putRange(JSONObject dest, ImageQualityRange range) {
        if (range == null || range.getMin() == null || range.getMax() == null) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(range.getMin());
            jsonArray.put(range.getMax());
            dest.put("range", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "quality" with a "config" array holding one name and range entry per non-null
     * characteristic; a null or empty list writes nothing.
     */
    void putQuality(JSONObject processParam, List<ImageQualityCharacteristic> customQuality) {
        if (customQuality == null || customQuality.isEmpty()) {
            return;
        }

        JSONObject quality = new JSONObject();
        try {

            JSONArray configArray = new JSONArray();
            for (ImageQualityCharacteristic qualityCharacteristic : customQuality) {

                if (qualityCharacteristic != null) {
                    try {
                        JSONObject config = new JSONObject();
                        config.put("name", qualityCharacteristic.getCharacteristicName().getValue());
                        ImageQualityRange range;
                        // A custom range overrides the recommended one; if the chosen range lacks
                        // a bound, the entry keeps its name but has no range.
                        if (qualityCharacteristic.getCustomRange() != null) {
                            range = qualityCharacteristic.getCustomRange();
                        } else {
                            range = qualityCharacteristic.getRecommendedRange();
                        }
                        putRange(config, range);
                        configArray.put(config);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // For color characteristics the color goes on the quality object itself rather
                // than on the entry, so with several of them the last one's color wins.
                if (qualityCharacteristic instanceof ImageQualityColorCharacteristic) {
                    ImageQualityColorCharacteristic colorCharacteristic = (ImageQualityColorCharacteristic) qualityCharacteristic;
                    putColor(quality, "backgroundMatchColor", colorCharacteristic.getColor());
                }
            }
            quality.put("config", configArray);
            processParam.put("quality", quality);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the color as an [r, g, b] array of 0-255 channels, dropping alpha; 0xFF336699 becomes
     * [51, 102, 153]. A null color writes nothing.
     */
    void putColor(JSONObject dest, String name, Integer color) {
        if (color == null) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(Color.red(color));
            jsonArray.put(Color.green(color));
            jsonArray.put(Color.blue(color));
            dest.put(name, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps each attribute's value as {"name": value} inside attributes.config in list order; a
     * null or empty list writes nothing.
     */
    void putAttributes(JSONObject dest, List<DetectFacesAttribute> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }

        JSONObject attributesObject = new JSONObject();
        try {

            JSONArray configArray = new JSONArray();
            for (DetectFacesAttribute attribute : attributes) {
                JSONObject config = new JSONObject();
                config.put("name", attribute.getValue());
                configArray.put(config);
            }
            attributesObject.put("config", configArray);
            dest.put("attributes", attributesObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A crop without a type is skipped entirely, even if it has a pad color or size; otherwise the
     * type is written along with whichever optional fields are set.
     */
    void putCrop(JSONObject resultParams, OutputImageCrop outputImageCrop) {
        if (outputImageCrop == null || outputImageCrop.getType() == null) {
            return;
        }

        try {
            JSONObject outputImageCropObject = new JSONObject();
            putColor(outputImageCropObject, "padColor", outputImageCrop.getPadColor());
            Size size = outputImageCrop.getSize();
            if (size != null) {
                try {
                    JSONArray sizeArray = new JSONArray();
                    // Size is written height first, so a size 640 wide and 480 high becomes [480,
                    // 640].
                    sizeArray.put(size.getHeight());
                    sizeArray.put(size.getWidth());
                    outputImageCropObject.put("size", sizeArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            outputImageCropObject.put("type", outputImageCrop.getType().getValue());
            if (outputImageCrop.isReturnOriginalRect() != null) {
                outputImageCropObject.put("returnOriginalRect", outputImageCrop.isReturnOriginalRect().booleanValue());
            }

            resultParams.put("crop", outputImageCropObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
