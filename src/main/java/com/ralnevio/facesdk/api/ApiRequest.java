/*
 * Sends the liveness start, liveness process and detect faces calls to the service as JSON POSTs
 * and hands the parsed answers back. Every call is queued on one single-thread executor, so
 * requests run in submission order and never overlap. Each task builds its body, sends it through
 * an UploadTaskBase (the private post helper or a DetectFacesResponseParser) and posts the outcome
 * to the main looper. sendDeviceState yields the transaction id that sendLivenessRequest takes as
 * a parameter. The callbacks and the network interceptor are fields read at delivery time, so
 * release clears them and stops the executor.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.detection.request.DetectFacesRequest;
import com.ralnevio.facesdk.detection.response.DetectFacesAttributeResult;
import com.ralnevio.facesdk.detection.response.DetectFacesResponse;
import com.ralnevio.facesdk.detection.response.ImageQualityResult;
import com.ralnevio.facesdk.enums.DetectFacesAttribute;
import com.ralnevio.facesdk.enums.DetectFacesErrorCode;
import com.ralnevio.facesdk.enums.ImageQualityGroupName;
import com.ralnevio.facesdk.enums.ImageQualityResultStatus;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.exception.DetectFacesErrorException;
import com.ralnevio.facesdk.exception.LivenessErrorException;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.LivenessResponse;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The liveness and detect faces calls to the service. Requests run one at a time off the main
 * thread; their answers reach the callbacks on the main thread.
 */
public class ApiRequest implements ApiRequestFactory.Callbacks {
    /**
     * The paths are appended to baseUrl by plain concatenation, so a baseUrl ending in a slash
     * gives a double slash.
     */
    private static final String START_PATH = "/api/v2/liveness/start";
    private static final String PROCESS_PATH = "/api/v2/liveness/process";
    private static final String DETECT_PATH = "/api/detect";
    /**
     * Sent with every call; singletonMap is immutable, so the one map is shared by all requests.
     */
    private static final Map<String, String> JSON_HEADERS = Collections.singletonMap("Content-Type", "application/json");

    /**
     * Package-visible and set directly by other code of the package. It is read on the main thread
     * when a start result is delivered, so while it is null that result is dropped.
     */
    ApiRequestFactory.Callbacks.FaceCaptureResultCallback captureCallback;
    private final String baseUrl;
    /**
     * Held weakly; getListener resolves it on each request, so a collected listener just means the
     * request is sent without interception.
     */
    private WeakReference<NetworkInterceptorListener> networkInterceptor;
    /**
     * Resolved from the WeakReference once in setLivenessCallback and then held strongly until
     * release.
     */
    private ApiRequestFactory.Callbacks.LivenessResultCallback livenessCallback;
    /**
     * One worker thread, so requests are handled strictly one after another. After release,
     * execute rejects new tasks with a RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setNetworkInterceptor(WeakReference<NetworkInterceptorListener> networkInterceptor) {
        this.networkInterceptor = networkInterceptor;
    }

    public void setLivenessCallback(WeakReference<ApiRequestFactory.Callbacks.LivenessResultCallback> callback) {
        // get() is taken now: a referent that has already been collected leaves the callback null,
        // and later liveness results are dropped.
        livenessCallback = callback.get();
    }

    /**
     * Asks the service for a liveness transaction, sending the device's state. A failed call
     * gives a result whose error is API_CALL_FAILED.
     */
    public void sendDeviceState(String sessionId, int brightness, int battery) {
        // The whole call runs on the worker; result starts with null ids and no error.
        executor.execute(() -> {
            FaceCaptureResult result = new FaceCaptureResult();
            try {
                JSONObject body = new JSONObject();
                body.put("sessionId", sessionId);
                body.put("deviceInfo", DeviceInfo.buildDeviceInfo(brightness, battery, null));
                JSONObject answer = post(START_PATH, body);
                // getString throws when either id is missing, and the catch turns that into
                // API_CALL_FAILED. When only sessionId is missing, transactionId is already set
                // next to the error.
                result.transactionId = answer.getString("transactionId");
                result.sessionId = answer.getString("sessionId");
            } catch (ApiErrorException | JSONException e) {
                RegulaLog.e(e);
                result.error = new LivenessErrorException(LivenessErrorCode.API_CALL_FAILED);
            }
            // captureCallback is read here on the main thread, not when the task was queued, so a
            // release in between drops the result.
            mainHandler.post(() -> {
                if (captureCallback != null)
                    captureCallback.onResponse(result);
            });
        });
    }

    /**
     * Sends the captured data of an attempt (base64), the core's metadata and the orientation
     * tag. The service's verdict comes back with whether it is final and its retry reasons; a
     * failed call gives a final result whose error is API_CALL_FAILED.
     */
    public void sendLivenessRequest(Context context, String tag, byte[] data, String metadata, String transactionId, String sessionId) {
        executor.execute(() -> {
            // The defaults describe a failed attempt: final, no reasons, status UNKNOWN.
            LivenessStatus status = LivenessStatus.UNKNOWN;
            LivenessErrorException error = null;
            boolean isFinal = true;
            int[] reasons = null;
            try {
                JSONObject body = new JSONObject();
                body.put("transactionId", transactionId);
                body.put("sessionId", sessionId);
                body.put("tag", tag);
                body.put("metadata", metadata);
                body.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                JSONObject answer = post(PROCESS_PATH, body);
                // The service answers liveness 0 for passed.
                if (answer.getInt("liveness") == 0)
                    status = LivenessStatus.PASSED;
                // A missing "final" or "reasons" key throws and turns the whole attempt into a
                // final API_CALL_FAILED, even when liveness was already read as passed.
                isFinal = answer.getBoolean("final");
                JSONArray names = answer.getJSONArray("reasons");
                reasons = new int[names.length()];
                for (int i = 0; i < reasons.length; i++) {
                    // Each reason name maps to a string resource: "environment" gives the
                    // environment text, and any other name, unknown ones included, gives the
                    // subject text. For ["environment", "face"] the array is {environment,
                    // subject}.
                    reasons[i] = "environment".equals(names.getString(i))
                            ? R.string.livenessRetry_text_environment
                            : R.string.livenessRetry_text_subject;
                }
            } catch (ApiErrorException | JSONException e) {
                RegulaLog.e(e);
                // Resets everything the try may have set in part, so a half-read answer never
                // leaks a PASSED status or partial reasons.
                status = LivenessStatus.UNKNOWN;
                error = new LivenessErrorException(LivenessErrorCode.API_CALL_FAILED);
                isFinal = true;
                reasons = null;
            }
            // Built after the try, so success and failure share one delivery path; the error
            // travels inside the LivenessResponse.
            LivenessResult result = new LivenessResult(new LivenessResponse.Builder()
                    .setLiveness(status)
                    .setSessionData(sessionId, transactionId, error, null)
                    .build(), isFinal, reasons);
            // As in sendDeviceState, the callback is read at delivery time.
            mainHandler.post(() -> {
                if (livenessCallback != null)
                    livenessCallback.onResponse(result);
            });
        });
    }

    /**
     * Sends a detect faces request; the response reaches the callback on the main thread. A
     * request without an image fails with REQUEST_FAILED and nothing is sent.
     */
    public void detectFaces(DetectFacesRequest request, ApiRequestFactory.Callbacks.DetectFacesCallback callback) {
        executor.execute(() -> {
            DetectFacesResponse response;
            try {
                // Checked on the worker, so this error also reaches the callback later, on the
                // main thread.
                if (request == null || request.getImage() == null)
                    throw new DetectFacesErrorException(DetectFacesErrorCode.REQUEST_FAILED, "Input request error");
                String json = DetectFacesRequestJson.toJsonString(request);
                // The parser gets the interceptor resolved at this moment; a listener collected
                // afterwards is still used by this request.
                DetectFacesResponseParser.ResponseParserConfig config = new DetectFacesResponseParser.ResponseParserConfig(baseUrl);
                config.listener = getListener();
                ApiResponse answer = new DetectFacesResponseParser(config)
                        .sendRequest(baseUrl + DETECT_PATH, JSON_HEADERS, json.getBytes(StandardCharsets.UTF_8));
                // A service error is mapped through DetectFacesErrorCode.get on the error's code
                // and keeps its message.
                if (answer.error != null)
                    throw new DetectFacesErrorException(DetectFacesErrorCode.get(answer.error.getCode()), answer.error.getMessage());
                // A body that is not JSON, or that lacks "results", throws JSONException and
                // becomes INVALID_RESPONSE. A required key missing from an item in parseDetections
                // does the same.
                response = new DetectFacesResponse(parseDetections(new JSONObject(answer.message).getJSONArray("results")), null);
            } catch (DetectFacesErrorException e) {
                response = new DetectFacesResponse(null, e);
            } catch (JSONException e) {
                response = new DetectFacesResponse(null,
                        new DetectFacesErrorException(DetectFacesErrorCode.INVALID_RESPONSE, e.getMessage()));
            }
            // Copied to an effectively final local so that the lambda can capture it.
            DetectFacesResponse detectFacesResponse = response;
            // Unlike the liveness callbacks, this one is passed with each call and is not cleared
            // by release.
            mainHandler.post(() -> callback.onResponse(detectFacesResponse));
        });
    }

    /**
     * shutdown still runs the tasks already queued. Their liveness results are dropped because the
     * callbacks are now null, while detectFaces results still arrive through their own callback.
     */
    public void release() {
        captureCallback = null;
        livenessCallback = null;
        executor.shutdown();
    }

    private NetworkInterceptorListener getListener() {
        return networkInterceptor == null ? null : networkInterceptor.get();
    }

    /**
     * POSTs the JSON body and returns the answer; an answer with a non-zero "code", a non-2xx
     * answer or a network failure throws.
     */
    private JSONObject post(String path, JSONObject body) throws ApiErrorException, JSONException {
        // An anonymous UploadTaskBase: a JSON answer with a non-zero "code" is an error, and a
        // missing or zero code is not. For example, {"code":5,"message":"x"} throws
        // ApiErrorException(5, "x") even under HTTP 200.
        ApiResponse response = new UploadTaskBase(baseUrl, getListener()) {
            @Override
            protected ApiErrorException parseError(JSONObject json) {
                int code = json.optInt("code");
                return code != 0 ? new ApiErrorException(code, json.optString("message")) : null;
            }

            @Override
            protected Exception parseException(JSONObject json) {
                return null;
            }
        }.sendRequest(baseUrl + path, JSON_HEADERS, body.toString().getBytes(StandardCharsets.UTF_8));
        // Non-2xx answers without a code also arrive here as errors from sendRequest.
        if (response.error != null)
            throw response.error;
        // A 2xx answer whose body is not a JSON object throws JSONException, which the callers
        // treat like a failed call.
        return new JSONObject(response.message);
    }

    /**
     * Each result holds "rect" [x, y, w, h], "attributes", "quality" (group and status as
     * ordinals), and "crop" (a base64 JPEG) and "originalRect" when asked for.
     */
    private static List<DetectFacesResponse.Detection> parseDetections(JSONArray results) throws JSONException {
        // An item that lacks a required key (an attribute's name, value or confidence; a quality
        // item's group, name, status or value) throws, and the whole list fails.
        List<DetectFacesResponse.Detection> detections = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            List<DetectFacesAttributeResult> attributes = new ArrayList<>();
            JSONArray attributeArray = result.optJSONArray("attributes");
            // A missing "attributes" or "quality" array gives an empty list, never null.
            for (int j = 0; attributeArray != null && j < attributeArray.length(); j++) {
                JSONObject attribute = attributeArray.getJSONObject(j);
                attributes.add(new DetectFacesAttributeResult(DetectFacesAttribute.get(attribute.getString("name")),
                        attribute.getString("value"), attribute.getDouble("confidence"),
                        JsonValueParser.parseRange(attribute.optJSONArray("range"))));
            }
            List<ImageQualityResult> quality = new ArrayList<>();
            JSONArray qualityArray = result.optJSONArray("quality");
            for (int j = 0; qualityArray != null && j < qualityArray.length(); j++) {
                JSONObject item = qualityArray.getJSONObject(j);
                // group and status index into the enums' values(), so the service's numbers must
                // follow the order in which the constants are declared.
                quality.add(new ImageQualityResult(ImageQualityGroupName.values()[item.getInt("group")],
                        item.getString("name"), ImageQualityResultStatus.values()[item.getInt("status")],
                        JsonValueParser.parseRange(item.optJSONArray("range")), item.getDouble("value")));
            }
            Bitmap crop = null;
            // The crop is decoded only when present; decodeByteArray returns null for bytes it
            // cannot decode, which leaves the detection without a crop.
            if (result.has("crop")) {
                byte[] bytes = Base64.decode(result.getString("crop"), Base64.DEFAULT);
                crop = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // optJSONArray gives null for a missing key, so parseRect receives null when the rect
            // or originalRect is absent.
            detections.add(new DetectFacesResponse.Detection(JsonValueParser.parseRect(result.optJSONArray("rect")),
                    attributes, quality, crop, JsonValueParser.parseRect(result.optJSONArray("originalRect"))));
        }
        return detections;
    }
}
