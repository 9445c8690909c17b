/*
 * A pass-through screen: it checks or asks for the camera permission, then replaces itself with
 * the camera screen whose class comes in the launching intent. The outcome travels as boolean
 * extras, so the target screen decides what to do when the permission is refused or no camera
 * exists.
 */
package com.ralnevio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;

/**
 * Asks for the camera, then starts the screen named by "camActivityType" with the same extras
 * plus "PermissionGranted" and "AnyCameraAvailable".
 */
public class CameraPermissionsActivity extends Activity {
    /**
     * Matched in onRequestPermissionsResult; results for other codes are ignored.
     */
    private static final int CAMERA_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the pending request's result still arrives, so the permission is only
        // requested on a fresh start, avoiding a second dialog.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            startCameraActivity(true);
        else if (savedInstanceState == null)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as refused.
        if (requestCode == CAMERA_REQUEST)
            startCameraActivity(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void startCameraActivity(boolean granted) {
        // Copying the incoming intent keeps all its extras for the camera screen; setFlags(0) then
        // drops the flags copied with it.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, (Class<?>) getIntent().getSerializableExtra("camActivityType"));
        intent.putExtra("PermissionGranted", granted);
        intent.putExtra("AnyCameraAvailable", Camera.getNumberOfCameras() > 0);
        intent.setFlags(0);
        startActivity(intent);
        // Finishing removes this screen, so Back from the camera screen does not land here.
        finish();
    }
}
