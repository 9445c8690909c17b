/*
 * Uploads a recorded liveness video file on a background thread, deletes the file afterwards and
 * can report the result through a callback. The Builder collects the request key and interceptor
 * listener, which go to UploadTaskBase, and the video callback. UploadTaskBase supplies baseUrl
 * and sendRequest. The flag and isOutOfLiveness give the upload tag, and whether transactionId is
 * present picks one of two endpoint forms.
 */
package com.ralnevio.facesdk.api;

import com.ralnevio.common.utils.FileUtil;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.listener.IVideoEncoderCompletion;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LivenessVideoUploader extends UploadTaskBase {
    private final IVideoEncoderCompletion videoCallback;

    private LivenessVideoUploader(Builder builder) {
        super(builder.requestKey, builder.listener);
        videoCallback = builder.callback;
    }

    @Override
    protected ApiErrorException parseError(JSONObject json) {
        return null;
    }

    @Override
    protected Exception parseException(JSONObject json) {
        return null;
    }

    public static class Builder {
        String requestKey;
        IVideoEncoderCompletion callback;
        NetworkInterceptorListener listener;

        public Builder(String requestKey) {
            this.requestKey = requestKey;
        }

        public Builder setVideoCallback(IVideoEncoderCompletion videoCallback) {
            this.callback = videoCallback;
            return this;
        }

        public Builder setListener(NetworkInterceptorListener listener) {
            this.listener = listener;
            return this;
        }

        public LivenessVideoUploader build() {
            return new LivenessVideoUploader(this);
        }
    }

    public void uploadLivenessVideo(File file, int flag, boolean isOutOfLiveness,
                                    String transactionId, String livenessSessionId, int tryId) {
        RegulaLog.d("Start uploading liveness video with flag state: " + flag);

        // Each upload gets its own single-thread executor, shut down once the task is queued so
        // its thread ends when the upload finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // A missing file means nothing is sent and no callback is made.
            if (!file.exists())
                return;

            String uploadTag;
            // For example, flag 1 with isOutOfLiveness false gives "liveness_aborted", and flag 7
            // gives "liveness_unknown".
            switch (flag) {
                case 0:
                    uploadTag = "default";
                    break;
                case 1:
                    uploadTag = "aborted";
                    break;
                case 2:
                    uploadTag = "timeout";
                    break;
                case 3:
                    uploadTag = "inactive";
                    break;
                default:
                    uploadTag = "unknown";
                    break;
            }

            if (!isOutOfLiveness) {
                uploadTag = "liveness_" + uploadTag;
            }

            // With no transactionId the older path is used, with tag, session id and try id as
            // query values; otherwise the v2 video path takes transactionId and tag. Values are
            // inserted by String.format without URL encoding.
            ApiResponse response = sendRequest(
                    transactionId == null ?
                            String.format("%s%s?tag=%s&id=%s&try_id=%s", baseUrl, "/api/liveness", uploadTag, livenessSessionId, tryId) :
                            String.format("%s%s?transactionId=%s&tag=%s", baseUrl, "/api/v2/liveness/video", transactionId, uploadTag),
                    Collections.singletonMap("Content-Type", "video/mp4"),
                    FileUtil.readFile(file)
            );

            RegulaLog.d(String.format("Liveness video has been uploaded, response: %s | error: %s",
                    response.message, response.error != null ? response.error.getMessage() : "null"));

            // The file is deleted whatever the outcome, so a failed upload cannot be resent from
            // this file.
            file.delete();

            RegulaLog.d("videoEncoderCompletion is null: " + (videoCallback == null));
            // Only v2 uploads notify the callback; uploads without a transactionId never report
            // back.
            if (videoCallback != null && transactionId != null) {
                RegulaLog.d("send IVideoEncoderCompletion callback");
                int status = response.statusCode;
                // Only 2xx counts as success; a response built without a status code has 0 and is
                // reported as a failure.
                boolean isSuccess = status >= 200 && status < 300;
                videoCallback.onVideoRecorded(transactionId, isSuccess);
            }
        });
        executor.shutdown();
    }
}
