/*
 * Sets up each check's surroundings in its constructor, then starts a check through FaceSDK and
 * the permission screen, presses Start, and feeds preview frames until a condition holds. Every
 * wait drives Robolectric's main looper forward in small steps, so work the SDK's background
 * threads post gets run while the test thread polls. Responses from the SDK's callback collect in
 * responses, which tests read and clear. close must run after each test to stop the service and
 * clear the SDK's active-session flag.
 */
package com.ralnevio.facesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.VideoView;

import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.facesdk.api.FaceDetectorModule;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.model.results.LivenessResponse;
import com.ralnevio.service.ServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app, the device and the user around one liveness check under Robolectric: the
 * service stand-in on this machine, a front camera at 270, the camera permission, the frames.
 */
public final class LivenessHost {
    /**
     * Filled, in delivery order, by the callback that start passes to startLiveness.
     */
    public final List<LivenessResponse> responses = new ArrayList<>();
    public final ServiceStandIn service;
    public ActivityController<LivenessCaptureActivity> controller;
    public LivenessCaptureActivity activity;

    public LivenessHost() throws IOException {
        // A fresh local service for each host, with the SDK pointed at its URL.
        service = ServiceStandIn.start(0);
        FaceSDK.Instance().setServiceUrl(service.getUrl());
        // Cleared in case an earlier test left a check marked active, which would make
        // startLiveness refuse.
        FaceSDK.Instance().sessionActive = false;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // The host's video encoder: it passes each 640x480 NV21 frame through.
        int frameBytes = 640 * 480 * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
    }

    /** Starts liveness as a host app does and answers the camera permission screen. */
    public LivenessCaptureActivity start(LivenessConfiguration config, boolean grantCamera) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent the SDK starts from the application is taken back off the application's
        // shadow to build the permission screen.
        FaceSDK.Instance().startLiveness(app, config, responses::add);
        CameraPermissionsActivity permissions = Robolectric.buildActivity(CameraPermissionsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The permission is granted in the shadow as well as reported in the result below, so
        // later permission checks agree with the result.
        if (grantCamera)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{grantCamera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The permission screen's next started intent carries the check on to the capture screen;
        // setup runs create, start and resume on it.
        Intent toCapture = shadowOf(permissions).getNextStartedActivity();
        controller = Robolectric.buildActivity(LivenessCaptureActivity.class, toCapture).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Lets the intro video end, presses Start and waits for the service's transaction or the response that ends the check. */
    public void pressStart() {
        VideoView video = activity.findViewById(R.id.videoView);
        // The intro video is ended by calling its completion listener directly, before Start is
        // pressed.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        activity.findViewById(R.id.startBtn).performClick();
        // && binds before ||: the wait ends when a session exists and frames are accepted, or when
        // a response has already ended the check, as with a failing service.
        waitFor("the service's answer", () -> activity.faceSession != null && !activity.ignoreFrames || !responses.isEmpty());
        // The Start worker starts the attempt once more (startLiveness) after the session came: it
        // ends once it has posted that.
        if (activity.faceSession != null) {
            // awaitTermination returns false if the executor has not terminated within 10 s, and
            // that fails the test with a message.
            ExecutorService worker = ReflectionHelpers.getField(activity, "executor");
            try {
                if (!worker.awaitTermination(10, TimeUnit.SECONDS))
                    throw new AssertionError("Waited 10 s for the Start worker");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** A frame from the camera's preview callback; waits until the detector has taken it. */
    public void feed(byte[] frame) {
        Camera camera = ReflectionHelpers.getField(cameraFragment(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        FaceDetectorModule module = (FaceDetectorModule) activity.faceDetector;
        // The wait also ends when the frame closed the screen or brought up the processing layout,
        // so it does not rest on the detector alone.
        waitFor("the detector to take the frame", () -> !module.isBusy() || activity.isFinishing() || activity.findViewById(R.id.uiCustomLayout).isShown());
    }

    /** A camera frame with the face-like oval that fits both the Normal and the Near oval. */
    public byte[] faceFrame() {
        int w = cameraFragment().getFrameWidth(), h = cameraFragment().getFrameHeight();
        // For 640x480 the arguments after the size are 240, 320, 168 and 224.
        return TestFrames.nv21Face(w, h, h / 2f, w / 2f, h * 0.35f, h * 0.35f * 4 / 3);
    }

    public byte[] emptyFrame() {
        return TestFrames.nv21Empty(cameraFragment().getFrameWidth(), cameraFragment().getFrameHeight());
    }

    /** Feeds the frame until the condition holds (at most 200 frames). */
    public void feedUntil(String what, byte[] frame, BooleanSupplier condition) {
        // The condition is checked before each frame, so one that already holds feeds nothing;
        // after 200 frames the wait below allows 10 s more and fails naming what.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            feed(frame);
        waitFor(what, condition);
    }

    /** The camera fragment, by the tag the screen adds it with. */
    public CameraFragment cameraFragment() {
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock 10 ms on at a time, until the condition holds, then once more
     * for what a worker posted before it came to hold; fails after 10 s, naming what it waited for.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock deadline: it bounds the real time spent, while the looper's own clock moves
        // 10 ms per turn.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Waited 10 s for " + what);
            try {
                // The 5 ms sleep gives background threads real time to post to the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        idle();
    }

    public void close() {
        service.stop();
        FaceSDK.Instance().sessionActive = false;
    }
}
