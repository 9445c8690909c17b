/*
 * Checks the capture screen's camera controls with two cameras: the host's front camera 0 and a
 * back camera 1 whose parameters offer a torch. The first test follows one screen through its
 * front-camera start, the frames it forwards to a recording detector, two swaps and the torch. The
 * second test removes the front camera and checks that the screen gives up. Each test gets a fresh
 * LivenessHost, whose close in tearDown stops its service and clears the SDK's active-session flag
 * so the next start is not refused.
 */
package com.ralnevio.facesdk;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.ralnevio.common.CameraFragment;
import com.ralnevio.facesdk.api.FaceDetectorModule;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureControlsTest {
    private LivenessHost host;

    /** Camera 0 (the host's): front, 270, no torch. Camera 1: back, 90, with a torch in its parameters. */
    @Before
    public void setUp() throws Exception {
        host = new LivenessHost();
        addCamera(1, CAMERA_FACING_BACK, 90);
        // Camera 1 is opened only long enough to give its parameters the off and torch flash
        // modes, then released so the screen can open it itself.
        Camera back = Camera.open(1);
        shadowOf(back.getParameters()).setSupportedFlashModes(FLASH_MODE_OFF, FLASH_MODE_TORCH);
        back.release();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The cast assumes the preview holder's background is a plain ColorDrawable and throws
     * ClassCastException otherwise.
     */
    private static int holderColor(LivenessCaptureActivity capture) {
        return ((ColorDrawable) capture.cameraPreviewHolder.getBackground()).getColor();
    }

    @Test
    public void frontCameraLightFramesSwapAndTorch() {
        LivenessCaptureActivity capture = host.start(new LivenessConfiguration.Builder().build(), true);
        CameraFragment fragment = host.cameraFragment();
        View lightBtn = capture.findViewById(R.id.lightBtn);
        TextView notification = capture.findViewById(R.id.notificationTv);

        // the first front camera opens, at the size closest to 1280x960
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The fragment's private camera field is read by reflection so that preview frames can be
        // injected through its shadow.
        Camera front = ReflectionHelpers.getField(fragment, "camera");
        assertEquals(CAMERA_FACING_FRONT, fragment.getCameraFacing());
        assertEquals(270, fragment.getCameraOrientation());
        assertEquals(640, fragment.getFrameWidth());
        // front camera: the screen is the light and its button is not offered
        assertEquals(View.INVISIBLE, lightBtn.getVisibility());
        assertTrue(capture.isFlashLightOn());
        assertEquals(1f, capture.getWindow().getAttributes().screenBrightness, 0f);
        // Kept so the holder can be checked to match it now and to differ from it once the back
        // camera takes over.
        int litColor = capture.faceAreaView.getOverlayColor();
        assertEquals(litColor, holderColor(capture));
        assertEquals(capture.getColor(R.color.facesdk_notification_view_text_color_light_on), notification.getCurrentTextColor());

        // frames reach the detector, as array-backed copies, once the session has started; the
        // buffer goes back to the camera
        List<byte[]> detected = new ArrayList<>();
        // A detector that only records frames; ByteBuffer.array() throws for a buffer without an
        // accessible array, so recording one also shows the frame arrived array-backed.
        FaceDetectorModule recording = new FaceDetectorModule(capture, capture) {
            @Override
            public void detectFrame(Context context, ByteBuffer imageData, String metaData) {
                detected.add(imageData.array());
            }
        };
        capture.faceDetector = recording;
        byte[] frame = host.faceFrame();
        shadowOf(front).invokePreviewCallback(frame);
        assertEquals(0, detected.size());
        host.pressStart();
        shadowOf(front).invokePreviewCallback(frame);
        assertArrayEquals(frame, detected.get(0));
        // contains compares byte arrays by identity, so this holds only if the very array the
        // callback received was handed back with addCallbackBuffer.
        assertTrue(shadowOf(front).getAddedCallbackBuffers().contains(frame));

        // swap steps back from 0 and wraps to the back camera; frames are ignored meanwhile
        capture.findViewById(R.id.swapCameraBtn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera back = ReflectionHelpers.getField(fragment, "camera");
        assertEquals(CAMERA_FACING_BACK, fragment.getCameraFacing());
        assertFalse(capture.isFlashLightOn());
        assertNotEquals(litColor, holderColor(capture));
        assertEquals(View.INVISIBLE, lightBtn.getVisibility()); // back with torch: configuration's torch button off
        // The detector still holds only its one earlier frame, so this frame from the new camera
        // was not passed on.
        shadowOf(back).invokePreviewCallback(frame);
        assertEquals(1, detected.size());

        // the light button uses the back camera's torch, not the screen
        float brightness = capture.getWindow().getAttributes().screenBrightness;
        lightBtn.performClick();
        assertEquals(FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        assertTrue(capture.isFlashLightOn());
        assertEquals(brightness, capture.getWindow().getAttributes().screenBrightness, 0f);

        // swap again: the torch goes off, camera 0 opens and the screen light is back
        capture.findViewById(R.id.swapCameraBtn).performClick();
        // The old Camera object is asked directly, showing its flash mode was set back to off
        // before the swap away.
        assertEquals(FLASH_MODE_OFF, back.getParameters().getFlashMode());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1f, capture.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void noFrontCameraReportsNotOpened() {
        // no front camera: the activity hands -1 to the fragment, which reports onCameraOpened(false)
        ShadowCamera.clearCameraInfo();
        addCamera(0, CAMERA_FACING_BACK, 90);
        LivenessCaptureActivity capture = host.start(new LivenessConfiguration.Builder().build(), true);
        // The light button is GONE here, not INVISIBLE as on a working screen.
        assertTrue(capture.isFinishing());
        assertEquals(capture.getString(R.string.noCameraPermission_title_unavailable),
                ((TextView) capture.findViewById(R.id.notificationTv)).getText().toString());
        assertEquals(View.GONE, capture.findViewById(R.id.lightBtn).getVisibility());
    }
}
