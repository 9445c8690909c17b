/*
 * Drives whole liveness checks through LivenessHost and checks what reaches the host's callback:
 * exactly one LivenessResponse per check, with the expected status, error code and transaction,
 * and the screen finishing afterwards. The cases cover a passed check, timeouts with a retry, a
 * non-final verdict cancelled from the retry screen, close and back, errors at start, a screen
 * launched without extras, a refused or missing camera, and skipped steps with a registered
 * processing fragment. The helpers read the screen's views and fragments to tell when the retry or
 * processing screen is up.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.enums.LivenessSkipStep;
import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.fragment.BaseFaceLivenessProcessingFragment;
import com.ralnevio.facesdk.model.results.LivenessResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivenessFlowTest {
    private LivenessHost host;

    /** A processing screen a host app registers in place of the default one. */
    public static class CustomProcessing extends BaseFaceLivenessProcessingFragment {
        @Override protected View getCancelButton(View v) { return v.findViewById(R.id.cancelBtn); }
        @Override protected View getProcessingLayout(View v) { return v.findViewById(R.id.processingLayout); }
        @Override protected View getRetryButton(View v) { return v.findViewById(R.id.retryBtn); }
        @Override protected View getRetryLayout(View v) { return v.findViewById(R.id.resultLayout); }
        @Override protected View getVerifyLayout(View v) { return v.findViewById(R.id.verifiedLayout); }
        @Override protected int getResourceLayoutId() { return R.layout.facesdk_fragment_liveness_processing; }
        /**
         * Errors are ignored; the test only checks that this class is the one placed in the
         * screen.
         */
        @Override protected void faceSdkError(int[] error) { }
        @Override protected View getCloseButton(View v) { return v.findViewById(R.id.exitBtn); }
    }

    @Before
    public void setUp() throws Exception {
        host = new LivenessHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * True only when both the processing container and its result layout are on screen; isShown
     * also needs every ancestor to be visible.
     */
    private boolean retryShown() {
        return host.activity.findViewById(R.id.uiCustomLayout).isShown()
                && host.activity.findViewById(R.id.resultLayout).isShown();
    }

    /**
     * The fragment the screen placed in the processing container, whatever its class.
     */
    private Fragment processingFragment() {
        return host.activity.getSupportFragmentManager().findFragmentById(R.id.uiCustomLayout);
    }

    /**
     * Fails unless exactly one response arrived, then gives its error code, or null when it
     * carries no exception; tests clear responses before a second check.
     */
    private LivenessErrorCode onlyError() {
        assertEquals(1, host.responses.size());
        LivenessResponse response = host.responses.get(0);
        return response.getException() == null ? null : response.getException().getErrorCode();
    }

    @Test
    public void passedShowsVerifiedForASecondThenOneResponse() {
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.pressStart();
        // Kept before any frame, as the response must name the transaction the Start press opened.
        String transactionId = host.activity.faceSession.transactionId;
        host.feedUntil("the verified screen", host.faceFrame(), () -> host.activity.findViewById(R.id.verifiedLayout).isShown());
        // The verified screen is up and the callback has not yet been called: the response only
        // follows that screen.
        assertTrue(host.responses.isEmpty());
        host.waitFor("the liveness response", () -> !host.responses.isEmpty());
        assertEquals(LivenessStatus.PASSED, host.responses.get(0).getLiveness());
        assertEquals(transactionId, host.responses.get(0).getTransactionId());
        assertNull(onlyError());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void noFaceTimesOutToRetryThenANewTransactionThenTheLastResponse() {
        // Two attempts: the first timeout must lead to the retry screen, the second to the final
        // response.
        host.start(new LivenessConfiguration.Builder().setAttemptsCount(2).build(), true);
        host.pressStart();
        String first = host.activity.faceSession.transactionId;
        // Empty frames carry no face, so each attempt runs until it times out.
        host.feedUntil("the retry screen", host.emptyFrame(), this::retryShown);
        assertTrue(retryShown());
        assertTrue(host.responses.isEmpty());

        host.activity.findViewById(R.id.retryBtn).performClick();
        // Retry opens a new transaction; frames count again only once ignoreFrames is cleared, so
        // waiting here keeps the next frames from being dropped.
        host.waitFor("the new attempt", () -> !host.activity.ignoreFrames);
        assertNotEquals(first, host.activity.faceSession.transactionId);
        assertTrue(host.activity.findViewById(R.id.uiFrameLayout).isShown());

        host.feedUntil("the liveness response", host.emptyFrame(), () -> !host.responses.isEmpty());
        assertEquals(LivenessErrorCode.PROCESSING_TIMEOUT, onlyError());
        assertNotEquals(LivenessStatus.PASSED, host.responses.get(0).getLiveness());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void nonFinalVerdictShowsReasonsAndCancelHandsOutThatResponse() {
        host.start(new LivenessConfiguration.Builder().setAttemptsCount(3).build(), true);
        host.pressStart();
        // A dim face: the core can follow it, the service finds it too dark.
        byte[] dim = host.faceFrame();
        // For 640x480 the NV21 buffer holds 460800 bytes, and its first two thirds, 307200, are
        // the Y plane, so only brightness changes: bytes equal to 200 become 85 and all others 15.
        for (int i = 0; i < dim.length * 2 / 3; i++)
            dim[i] = (byte) (dim[i] == (byte) 200 ? 85 : 15);
        host.feedUntil("the retry screen", dim, this::retryShown);
        assertTrue(retryShown());
        assertTrue(host.responses.isEmpty());

        // Cancel on the retry screen hands out the response of the attempt that just ended, with
        // no error and status UNKNOWN.
        host.activity.findViewById(R.id.cancelBtn).performClick();
        host.waitFor("the liveness response", () -> !host.responses.isEmpty());
        assertNull(onlyError());
        assertEquals(LivenessStatus.UNKNOWN, host.responses.get(0).getLiveness());
        assertEquals(host.activity.faceSession.transactionId, host.responses.get(0).getTransactionId());
    }

    @Test
    public void closeAndBackDeliverCancelled() {
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.pressStart();
        // The Near stage: the swap button is disabled and the sector frame kept.
        host.feedUntil("the Near stage", host.faceFrame(), () -> !host.activity.findViewById(R.id.swapCameraBtn).isEnabled());
        // The exit button is looked up inside the frame layout because the unavailable layout
        // carries a view with the same id.
        host.activity.findViewById(R.id.uiFrameLayout).findViewById(R.id.exitBtn).performClick();
        host.waitFor("the liveness response", () -> !host.responses.isEmpty());
        assertEquals(LivenessErrorCode.CANCELLED, onlyError());
        // A close after frames were taken carries one frame; the back press below, made before
        // Start, carries none.
        assertEquals(1, host.responses.get(0).getFrames().length);
        assertTrue(host.activity.isFinishing());
        // resumed once finished, it closes again
        host.controller.pause().resume();
        assertTrue(host.activity.isFinishing());

        // Cleared so that onlyError sees only the second check's response.
        host.responses.clear();
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.activity.onBackPressed();
        host.waitFor("the liveness response", () -> !host.responses.isEmpty());
        assertEquals(LivenessErrorCode.CANCELLED, onlyError());
        assertNull(host.responses.get(0).getFrames());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void startErrorsReachTheCallback() {
        host.start(new LivenessConfiguration.Builder().build(), true);
        // Both calls below are made while the first check is still active; their responses arrive
        // in call order.
        List<LivenessResponse> second = new ArrayList<>();
        FaceSDK.Instance().startLiveness(RuntimeEnvironment.getApplication(), new LivenessConfiguration.Builder().build(), second::add);
        FaceSDK.Instance().startLiveness(null, new LivenessConfiguration.Builder().build(), second::add);
        assertEquals(LivenessErrorCode.IN_PROGRESS_ALREADY, second.get(0).getException().getErrorCode());
        // A null context is reported as CONTEXT_IS_NULL even while a check is active.
        assertEquals(LivenessErrorCode.CONTEXT_IS_NULL, second.get(1).getException().getErrorCode());

        // A service that answers with an error ends the check with that error.
        FaceSDK.Instance().sessionActive = false;
        // The SDK is pointed at a path under the service that answers with an error, so
        // pressStart's wait ends on a response rather than a session.
        FaceSDK.Instance().setServiceUrl(host.service.getUrl() + "/unknown");
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.pressStart();
        host.waitFor("the liveness response", () -> !host.responses.isEmpty());
        assertEquals(LivenessErrorCode.API_CALL_FAILED, onlyError());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void screenStartedWithoutExtrasRunsOnDefaultsAndTheSdkUrl() {
        // Granted up front because the permission screen that LivenessHost.start passes through is
        // skipped here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.controller = Robolectric.buildActivity(LivenessCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LivenessCaptureActivity.class)).setup();
        host.activity = host.controller.get();
        host.pressStart();
        assertNotNull(host.activity.faceSession);
    }

    @Test
    public void refusedOrMissingCameraShowsUnavailableAndExitDeliversIt() {
        // The camera is refused on the permission screen.
        host.start(new LivenessConfiguration.Builder().build(), false);
        assertTrue(host.activity.findViewById(R.id.unavailableLayout).isShown());
        host.activity.findViewById(R.id.unavailableLayout).findViewById(R.id.exitBtn).performClick();
        host.waitFor("the liveness response", () -> !host.responses.isEmpty());
        assertEquals(LivenessErrorCode.CAMERA_NO_PERMISSION, onlyError());

        host.responses.clear();
        // Removes every camera info, the host's front camera included, so the granted screen finds
        // no camera.
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.activity.findViewById(R.id.unavailableLayout).findViewById(R.id.exitBtn).performClick();
        host.waitFor("the liveness response", () -> !host.responses.isEmpty());
        assertEquals(LivenessErrorCode.CAMERA_NOT_AVAILABLE, onlyError());
    }

    @Test
    public void skipStepsAndRegisteredProcessingFragment() {
        host.start(new LivenessConfiguration.Builder().registerProcessingFragment(CustomProcessing.class)
                .setSkipStep(LivenessSkipStep.START_STEP, LivenessSkipStep.DONE_STEP).build(), true);
        assertTrue(processingFragment() instanceof CustomProcessing);
        // No press on Start: the attempt starts by itself.
        host.waitFor("the attempt to start", () -> host.activity.faceSession != null && !host.activity.ignoreFrames);
        assertNotNull(host.activity.faceSession);
        host.feedUntil("the liveness response", host.faceFrame(), () -> !host.responses.isEmpty());
        assertEquals(LivenessStatus.PASSED, host.responses.get(0).getLiveness());
        // Delivered at once: the verified screen is skipped.
        assertTrue(!host.activity.findViewById(R.id.verifiedLayout).isShown() && host.activity.isFinishing());
    }
}
