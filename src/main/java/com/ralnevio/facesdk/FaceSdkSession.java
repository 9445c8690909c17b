package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.facesdk.callback.FaceCaptureCallback;
import com.ralnevio.facesdk.callback.LivenessCallback;
import com.ralnevio.facesdk.configuration.CameraConfiguration;
import com.ralnevio.facesdk.listener.IVideoEncoderCompletion;
import com.ralnevio.facesdk.model.results.LivenessResponse;

import java.lang.ref.WeakReference;

/**
 * Holds the state of one capture or liveness flow, along with the client callbacks for it.
 */
abstract class FaceSdkSession {

    // true while a capture activity has been started and no result delivered yet
    protected boolean sessionActive;
    protected boolean recordingEnabled;
    // service URL; the default one is used when null
    protected String serviceUrl = null;

    protected WeakReference<IVideoEncoderCompletion> videoEncoderCallback;
    // callbacks to notify the client application
    protected FaceCaptureCallback faceCaptureCallback;
    protected LivenessCallback livenessCallback;

    /**
     * Starts through the permission activity, with the real screen passed as camActivityType.
     */
    void startCameraActivity(Context context, CameraConfiguration config, Class<?> activityType) {
        Intent intent = new Intent(context, CameraPermissionsActivity.class);
        intent.putExtra("configuration", config);
        intent.putExtra("camActivityType", activityType);
        // A null serviceUrl counts as the default address, as getServiceUrl falls back to it.
        boolean isRecordLiveness = getServiceUrl().equals("https://backend.service.example");
        intent.putExtra("DoRecordLiveness", isRecordLiveness);
        intent.putExtra("serviceUrl", getServiceUrl());
        // Required when context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        sessionActive = true;
    }

    protected String getServiceUrl() {
        return serviceUrl == null ? "https://backend.service.example" : serviceUrl;
    }

    void sendFinishBroadcast(Context context) {
        sessionActive = false;
        Intent intent = new Intent("finishActivity");
        // Limited to this package, so only this app's receivers get it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    void notifyLivenessResult(LivenessResponse result) {
        // One-shot: the callback is dropped after the first result.
        if (livenessCallback != null)
            livenessCallback.onLivenessCompete(result);
        livenessCallback = null;
        sessionActive = false;
    }
}
