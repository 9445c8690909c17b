/*
 * Runs one complete liveness check the way a host app would and prints its outcome: the response,
 * the upload report and the video names the service stored for the transaction. It passes only if
 * the response is PASSED.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;

import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.listener.IVideoEncoderCompletion;
import com.ralnevio.facesdk.model.results.LivenessResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Vector;

/**
 * The README's example: a host app runs one liveness check with Robolectric as the Android host,
 * the service stand-in on this machine, and camera frames of a picture with a bright face-like oval.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessExample {
    @Test
    public void run() throws Exception {
        LivenessHost host = new LivenessHost();
        System.out.println("Service stand-in at " + host.service.getUrl());
        // A synchronized list, since the upload completion adds to it while waitFor polls it from
        // the test thread.
        List<String> uploads = new Vector<>();
        IVideoEncoderCompletion completion = (transactionId, success) -> uploads.add(transactionId + " uploaded: " + success);
        FaceSDK.Instance().setVideoEncoderCompletion(completion);
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.pressStart();
        host.feedUntil("the liveness response", host.faceFrame(), () -> !host.responses.isEmpty());
        // The response can arrive before the video upload finishes, so each gets its own wait.
        LivenessHost.waitFor("the video upload", () -> !uploads.isEmpty());
        host.close();
        LivenessResponse response = host.responses.get(0);
        System.out.println("LivenessResponse: " + response);
        System.out.println("Video: " + uploads + ", kept by the service: "
                + host.service.getVideos(response.getTransactionId()).keySet());
        assertEquals(LivenessStatus.PASSED, response.getLiveness());
    }
}
