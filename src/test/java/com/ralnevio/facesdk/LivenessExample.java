package com.ralnevio.facesdk;

import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.enums.LivenessStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.pressStart();
        host.feedUntil(host.faceFrame(), () -> !host.responses.isEmpty());
        host.close();
        System.out.println("LivenessResponse: " + host.responses);
        assertEquals(1, host.responses.size());
        assertEquals(LivenessStatus.PASSED, host.responses.get(0).getLiveness());
    }
}
