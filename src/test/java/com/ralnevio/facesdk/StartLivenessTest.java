/*
 * Drives a liveness start end to end under Robolectric. FaceSDK.startLiveness launches
 * CameraPermissionsActivity; because the camera permission is already granted, that screen goes on
 * to LivenessCaptureActivity, which must show its start layout holding the host's registered UI
 * fragment. At each step the test reads the next started Intent from a shadow and builds the next
 * activity from it, so extras pass along as they would between the real screens.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.fragment.FaceDefaultUiFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class StartLivenessTest {

    /** A UI screen a host app registers in place of the default one. */
    public static class HostUi extends FaceDefaultUiFragment {
    }

    @Test
    public void startShowsPermissionScreenThenStartScreenWithTheRegisteredUi() {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Gives the shadow Camera one front-facing camera at index 0 for the capture screen to
        // find.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // Set false here and again after the checks, so the instance FaceSDK.Instance() returns
        // has no session flagged active at either end of this test.
        FaceSDK.Instance().sessionActive = false;
        FaceSDK.Instance().setServiceUrl(null);
        FaceSDK.Instance().startLiveness(app, new LivenessConfiguration.Builder().registerUiFragmentClass(HostUi.class).build(), response -> { });

        Intent toPermissions = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraPermissionsActivity.class.getName(), toPermissions.getComponent().getClassName());
        // no service URL: the default backend, which records
        assertTrue(toPermissions.getBooleanExtra("DoRecordLiveness", false));
        // setup() takes the activity through create, start and resume, and with CAMERA granted it
        // starts the capture screen, whose Intent is read from this activity's own shadow.
        CameraPermissionsActivity permissions = Robolectric.buildActivity(CameraPermissionsActivity.class, toPermissions).setup().get();
        Intent toCapture = shadowOf(permissions).getNextStartedActivity();
        assertEquals(LivenessCaptureActivity.class.getName(), toCapture.getComponent().getClassName());

        LivenessCaptureActivity capture = Robolectric.buildActivity(LivenessCaptureActivity.class, toCapture).setup().get();
        // Runs whatever the capture screen posted to the main looper during setup before any view
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.startLayout).getVisibility());
        assertNotNull(capture.findViewById(R.id.startBtn));
        // Checking instanceof HostUi rather than FaceDefaultUiFragment proves the registered
        // subclass, not the default, was placed in uiFrameLayout.
        assertTrue(capture.getSupportFragmentManager().findFragmentById(R.id.uiFrameLayout) instanceof HostUi);
        FaceSDK.Instance().sessionActive = false;
    }
}
