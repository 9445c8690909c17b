/*
 * Turns a face detection result JSON into either an API error or a response exception, on top of
 * an UploadTaskBase built from the config's URL and listener.
 */
package com.ralnevio.facesdk.api;

import com.ralnevio.facesdk.enums.DetectFacesErrorCode;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import org.json.JSONObject;

class DetectFacesResponseParser extends UploadTaskBase implements ApiClient.ResponseParser {

    @Override
    protected Exception parseException(JSONObject resultJSON) {
        // A nonzero code takes priority. With code 0 or absent, a missing "results" array gives
        // ResponseException(NO_RESULTS).
        ResponseException exception = resultJSON.optJSONArray("results") == null ? new ResponseException(DetectFacesErrorCode.NO_RESULTS.getCode()) : null;
        int code = resultJSON.optInt("code");
        return code != 0 ? new ResponseException(BackendErrorCodes.toErrorCode(code)) : exception;
    }

    DetectFacesResponseParser(ResponseParserConfig parserConfig) {
        super(parserConfig.url, parserConfig.listener);
    }

    /**
     * Holds the constructor arguments; listener stays null unless it is assigned after
     * construction.
     */
    static class ResponseParserConfig {

        ResponseParserConfig(String url) {
            this.url = url;
        }

        String url;
        NetworkInterceptorListener listener;
    }

    @Override
    protected ApiErrorException parseError(JSONObject resultJSON) {
        // A response without a "code" key counts as invalid and carries the raw JSON text as its
        // message; when the key is present, no error is returned here.
        if (!resultJSON.has("code"))
            return new ApiErrorException(DetectFacesErrorCode.INVALID_RESPONSE.getCode(), resultJSON.toString());
        return null;
    }
}
