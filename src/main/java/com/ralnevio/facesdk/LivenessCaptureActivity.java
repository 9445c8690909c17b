/*
 * Runs a liveness check on top of the base capture activity. onCreate builds the API client,
 * collects device, camera, user and location details and shows the start screen. A worker started
 * by the start button waits on startLatch until onSessionPrepared stores the service session, then
 * starts liveness on the UI thread. Detector callbacks send captured data through apiClient, and
 * handleResponse either shows retry reasons or reports the response to FaceSDK and finishes.
 * Cancel, timeout and pause paths build an error response off the UI thread before reporting it.
 * The flags awaitingResponse and livenessActive, together with lastResponse, decide which of these
 * paths still act.
 */
package com.ralnevio.facesdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.api.ApiRequest;
import com.ralnevio.facesdk.api.ApiRequestFactory;
import com.ralnevio.facesdk.api.DeviceInfo;
import com.ralnevio.facesdk.api.FaceCaptureResult;
import com.ralnevio.facesdk.api.FaceDetectorModule;
import com.ralnevio.facesdk.api.LivenessProcessingFragment;
import com.ralnevio.facesdk.api.LivenessResult;
import com.ralnevio.facesdk.api.ProcessingStage;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.enums.CameraErrorCode;
import com.ralnevio.facesdk.enums.LivenessErrorCode;
import com.ralnevio.facesdk.enums.LivenessSkipStep;
import com.ralnevio.facesdk.enums.LivenessStatus;
import com.ralnevio.facesdk.exception.LivenessErrorException;
import com.ralnevio.facesdk.fragment.BaseFaceLivenessProcessingFragment;
import com.ralnevio.facesdk.model.results.LivenessResponse;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LivenessCaptureActivity
        extends BaseFaceCaptureActivity<LivenessConfiguration>
        implements SensorEventListener, BaseFaceLivenessProcessingFragment.LivenessUiListener {

    /**
     * Created in onCreate and released in onDestroy. It stays null when onCreate returns early
     * because of the permission or camera extras.
     */
    ApiRequest apiClient;
    /**
     * Main-looper handler that queues intro video replays. The start button, the exit button and
     * onStop all clear it.
     */
    Handler startScreenHandler;
    /**
     * An instance of the configured fragment class made through its no-argument constructor, or
     * LivenessProcessingFragment when that is missing or fails.
     */
    private BaseFaceLivenessProcessingFragment processingFragment;
    private VideoView startVideoView;
    private SensorManager sensorManager;
    /**
     * Non-null once the start button has launched its start task; later clicks return before
     * creating another.
     */
    private ExecutorService executor;

    /**
     * Counted down by onSessionPrepared on success or by onDestroy. This releases a start worker
     * blocked in await, so it never waits past the activity's end.
     */
    private final CountDownLatch startLatch = new CountDownLatch(1);

    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * Filled by SensorManager.getOrientation in radians as yaw, pitch and roll, and read by
     * getRequestTag.
     */
    private final float[] orientationAngles = new float[3];
    /**
     * NV21 frame from the last stage change, turned into the error snapshot in finishWithError and
     * cleared by resetDefaults.
     */
    private byte[] frameData;

    /**
     * True from onFaceCaptured until results are shown or the process is cancelled. handleResponse
     * ignores responses while it is false.
     */
    private boolean awaitingResponse;
    /**
     * Latest service response or error. The cancel paths report it as it is when set, instead of
     * building a CANCELLED error.
     */
    private LivenessResponse lastResponse;
    /**
     * Set by enableProcessing and cleared by a response or a cancel. stopOnTimeout does nothing
     * while it is false.
     */
    private boolean livenessActive;

    /**
     * Delayed delivery used after the verified state has been shown.
     */
    private void deliverResult(LivenessResponse result) {
        FaceSDK.Instance().notifyLivenessResult(result);
        finish();
    }

    private void notifyResult(LivenessResponse result) {
        // Once finished is set, results are dropped, so at most one delivery per activity reaches
        // FaceSDK through this method.
        if (finished) {
            RegulaLog.d("Notify with results to already finished activity");
            return;
        }
        RegulaLog.d(
                "Notify with results, liveness: " + result.getLiveness() + ", error: " +
                        (result.getException() == null ? "no error" : result.getException().getErrorCode()));
        // A passed result shows the verified state for 1000 ms before delivery unless DONE_STEP is
        // skipped. Failures, errors and skipped DONE_STEP are reported and finish at once.
        if (result.getLiveness() == LivenessStatus.PASSED &&
                !Arrays.asList(config.getSkipStep()).contains(LivenessSkipStep.DONE_STEP)) {
            processingFragment.showVerified();
            new Handler().postDelayed(() -> deliverResult(result), 1000);
        } else {
            FaceSDK.Instance().notifyLivenessResult(result);
            finish();
        }
    }

    /**
     * Runs on the UI thread from the start worker: resets detector state, starts the base session,
     * then lets frames through.
     */
    private void startLiveness() {
        resetDefaults();
        super.startNewSession();
        enableProcessing();
    }

    /**
     * Reports screen brightness and battery percentage under the current session id. It runs on
     * the start click and on retry.
     */
    private void sendBatteryInfo() {
        BatteryManager bm = (BatteryManager) getApplicationContext().getSystemService(BATTERY_SERVICE);
        apiClient.sendDeviceState(getSessionId(),
                DeviceInfo.getScreenBrightness(getApplicationContext()),
                bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }

    @Override
    protected String getRequestTag() {
        if (orientationAngles == null) return null;
        // Converts radians to degrees and negates pitch. For example, orientationAngles[1] = -0.5
        // gives pitch ≈ 28.65. A JSON failure yields a null tag.
        JSONObject tag = new JSONObject();
        JSONObject deviceOrientation = new JSONObject();
        try {
            deviceOrientation.put("yaw", Math.toDegrees(orientationAngles[0]));
            deviceOrientation.put("pitch", -Math.toDegrees(orientationAngles[1]));
            deviceOrientation.put("roll", Math.toDegrees(orientationAngles[2]));
            tag.put("deviceOrientation", deviceOrientation);
            return tag.toString();
        } catch (JSONException e) {
            RegulaLog.e(e);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The defaults stand in for a missing configuration extra.
        config = new LivenessConfiguration.Builder().build();
        // The builder default is assigned before super.onCreate.
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The intent's serviceUrl extra overrides FaceSDK's value, and the fixed default is used
        // only when both are null.
        String serviceUrl = FaceSDK.Instance().serviceUrl;
        if (i != null) {
            if (i.getStringExtra("serviceUrl") != null)
                serviceUrl = i.getStringExtra("serviceUrl");
            // Returning here leaves sensorManager, apiClient and the start screen unset. onResume
            // and onDestroy check for that.
            if (!i.getBooleanExtra("PermissionGranted", true) || !i.getBooleanExtra("AnyCameraAvailable", true))
                return;
        }
        if (serviceUrl == null) {
            serviceUrl = "https://faceapi.example";
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Prepared-session results from the service are routed to onSessionPrepared.
        apiClient = (ApiRequest) ApiRequestFactory.createRequestWithCallback(
                serviceUrl, FaceSDK.Instance().networkInterceptorListener, new WeakReference<>((ApiRequestFactory.Callbacks.FaceCaptureResultCallback) this::onSessionPrepared));
        cameraFragment.setPreviewSize(1280, 960);

        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // Records the host package name and version as "name (code)", for example "2.1 (45)", in
        // DeviceInfo's static fields. A lookup failure only prints the stack trace.
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            String buildVersion = String.valueOf(info.versionCode);
            DeviceInfo.hostAppId = context.getPackageName();
            DeviceInfo.hostAppVersion = version + " (" + buildVersion + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Camera details are gathered only when a CameraManager exists and CAMERA permission is
        // granted; otherwise cameraState becomes null.
        JSONArray cameraInfo = null;
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        if (manager != null &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraInfo = new JSONArray();
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    if (characteristics != null) {
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                        Size[] outputSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                                .getOutputSizes(SurfaceTexture.class);
                        float focalLengths[] = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                        // These stay 0 when the camera reports no focal length or no physical
                        // sensor size.
                        float fovX = 0, fovY = 0, focalLength = 0;
                        if (focalLengths != null && focalLengths.length > 0) {
                            SizeF sensorSize = characteristics.get(
                                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                            if (sensorSize != null) {
                                // Field of view is 2·atan(sensor side / (2·focal length)). For
                                // example, width 4.8 and focal 4.0 give 2·atan(0.6) ≈ 1.081 rad ≈
                                // 61.9°.
                                fovX = (float) Math.toDegrees((float) (2 * Math.atan(sensorSize.getWidth() / (2 * focalLengths[0]))));
                                fovY = (float) Math.toDegrees((float) (2 * Math.atan(sensorSize.getHeight() / (2 * focalLengths[0]))));
                                focalLength = focalLengths[0];
                            }
                        }
                        Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

                        int maxISO = 0, minISO = 0;
                        if (sensitivityRange != null) {
                            maxISO = sensitivityRange.getUpper();
                            minISO = sensitivityRange.getLower();
                        }
                        // Integer.parseInt needs numeric camera ids. Any exception in the loop,
                        // including a null unboxed value, drops the whole list to null rather than
                        // keeping partial entries.
                        DeviceInfo.addCameraInfo(cameraInfo, Integer.parseInt(cameraId),
                                facing, orientation, hardwareLevel, outputSizes, focalLength, fovX, fovY, minISO, maxISO);
                    }
                }
            } catch (Exception e) {
                RegulaLog.e(e);
                cameraInfo = null;
            }
        }
        DeviceInfo.cameraState = cameraInfo;
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A random UUID is generated on first use and persisted, so later launches reuse the same
        // user id until app data is cleared.
        String userId = preferences.getString("RGLUserID", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("RGLUserID", userId).apply();
        }
        DeviceInfo.userId = userId;
        // Uses only the best provider's last known fix, with either fine or coarse permission.
        // When no fix exists, DeviceInfo.location keeps whatever it held before.
        if (config.isLocationTrackingEnabled()) {
            LocationManager locationManager =
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = locationManager.getBestProvider(new Criteria(), false);
            if (locationProvider != null && (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)) {
                Location location = locationManager.getLastKnownLocation(locationProvider);
                if (location != null) {
                    DeviceInfo.location = location;
                }
            }
        }
        setupStartScreen();
        // Reflection failures are logged and fall through to the default fragment below.
        if (config.getProcessingFragment() != null) {
            try {
                processingFragment = config.getProcessingFragment().getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                RegulaLog.e(e);
            }
        }
        if (processingFragment == null) {
            processingFragment = new LivenessProcessingFragment();
        }
        // The commit is allowed to lose state, so it goes through even after the activity state
        // has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.uiCustomLayout, processingFragment)
                .commitAllowingStateLoss();
        faceAreaView.start();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each event updates only its own sensor's array, and orientation is then recomputed from
        // the latest values of both. The second argument skips the inclination matrix.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, accelerometerValues.length);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(sensorEvent.values, 0, magnetometerValues, 0, magnetometerValues.length);
        }
        float[] rotation = new float[9];
        SensorManager.getRotationMatrix(rotation, null, accelerometerValues, magnetometerValues);
        SensorManager.getOrientation(rotation, orientationAngles);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    private void onSessionPrepared(FaceCaptureResult result) {
        // On error the latch is not counted down. notifyResult finishes the activity, and
        // onDestroy then releases any waiting start worker.
        if (result.error != null) {
            notifyResult(new LivenessResponse.Builder().setException(result.error).build());
            return;
        }
        // The session must be stored before the latch is released, because the start worker and
        // the later requests read faceSession.transactionId and sessionId.
        faceSession = result;
        startLatch.countDown();
        resetDefaults();
        super.startNewSession();
        enableProcessing();
        uiFragment.setNotificationStatusText(getString(R.string.hint_fit2));
    }

    private void handleResponse(LivenessResult result) {
        // livenessActive is cleared first so a later stopOnTimeout does nothing, even when this
        // response is ignored.
        livenessActive = false;
        if (!awaitingResponse) return;
        String transactionId = result.getResponse().getTransactionId();
        // If a video path is already stored under the transaction id, it is sent with tryId;
        // otherwise the id itself is stored under that key.
        String videoPath = videoPathsByKey.get(transactionId);
        if (videoPath != null) {
            sendLivenessVideo(videoPath, tryId);
        } else {
            videoPathsByKey.put(transactionId, transactionId);
        }
        if (finished) {
            RegulaLog.d("Activity has already finished");
            return;
        }
        lastResponse = result.getResponse();
        // canRetry increments tryId as a side effect, so each non-final response counts as one
        // attempt.
        if (!result.isFinal() && canRetry())
            showLivenessResults(result.getRetryReasons());
        else
            notifyResult(lastResponse);
    }

    private void finishWithError(LivenessErrorCode error, Runnable callback) {
        // Runs on a worker thread. The last stage frame becomes a bitmap rotated by the camera
        // orientation; for example, 1280×960 rotated by 270 gives 960×1280. frames stays null when
        // no stage change happened.
        Bitmap[] frames = null;
        if (frameData != null) {
            Bitmap frame = CameraUtil.nv21toBitmap(frameData,
                    cameraFragment.getFrameWidth(),
                    cameraFragment.getFrameHeight());
            Matrix matrix = new Matrix();
            matrix.postRotate(cameraFragment.getCameraOrientation());
            frames = new Bitmap[]{Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true)};
        }
        lastResponse = new LivenessResponse.Builder()
                .setSessionData(getSessionId(),
                        faceSession == null ? null : faceSession.transactionId,
                        new LivenessErrorException(error),
                        frames)
                .build();
        // Posting to mainHandler runs the callback on the UI thread after lastResponse has been
        // assigned.
        mainHandler.post(callback);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Unlike cancelProcess, this reports straight to FaceSDK, with no verified delay and no
        // finish call of its own.
        cancelOnBack();
    }

    @Override
    public void onCameraOpened(boolean success) {
        super.onCameraOpened(success);
        // The camera swap button is hidden again after every camera open.
        uiFragment.setCameraSwapButtonVisibility(View.INVISIBLE);
    }

    private void playStartAnimation(Button button, MediaPlayer mediaPlayer) {
        // Enabling here makes the start button usable once the intro video finishes at least once,
        // even on the first launch.
        button.setEnabled(true);
        ImageView animationHint = findViewById(R.id.animationView);
        Animation translate = AnimationUtils.loadAnimation(this, R.anim.left_right);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());
        animationHint.startAnimation(translate);
        translate.setAnimationListener(new LivenessAnimationListener(this, animationHint));
        // Replays the intro video 6000 ms after each completion. Since completion schedules this
        // again, the video loops until the start button, the exit button or onStop clears
        // startScreenHandler.
        startScreenHandler.postDelayed(() -> {
            // Clears pending replays before restarting, so only one replay is ever queued.
            startScreenHandler.removeCallbacksAndMessages(null);
            startVideoView.start();
        }, 6000);
    }

    @Override
    public void onAborted(byte[] data, String metadata) {
        RegulaLog.d("Abort operation called");
        stopAnimation();
        // Sends the frame only when both data and metadata are present.
        if (data != null && metadata != null) {
            // Uses the same video bookkeeping as handleResponse under the session's transaction
            // id.
            String transactionId = faceSession.transactionId;
            String videoPath = videoPathsByKey.get(transactionId);
            if (videoPath != null) {
                sendLivenessVideo(videoPath, tryId);
            } else {
                videoPathsByKey.put(transactionId, transactionId);
            }
            apiClient.setNetworkInterceptor(FaceSDK.Instance().networkInterceptorListener);
            // The aborted frame is sent with a null tag.
            apiClient.sendLivenessRequest(getApplicationContext(), null, data, metadata, faceSession.transactionId, faceSession.sessionId);
        } else {
            RegulaLog.e("Request body or public key is null");
        }
    }

    @Override
    public void onRetryClicked() {
        RegulaLog.d("Restart liveness session");
        // videoStatus is reset to 0 here; it is set to 2 in onTimeout and to 3 in onPause.
        videoStatus = 0;
        uiFragment.setCameraSwapButtonEnable(true);
        faceAreaView.restart();
        sendBatteryInfo();
        // Shows the camera and UI layers again and hides the custom results layout before the next
        // attempt.
        findViewById(R.id.uiFrameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.cameraFrameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.uiCustomLayout).setVisibility(View.INVISIBLE);
        faceAreaView.invalidate();
    }

    private void setupStartVideo(Button button) {
        startVideoView = findViewById(R.id.videoView);
        // The video surface is placed above other surfaces in the window so the camera preview
        // does not cover it.
        startVideoView.setZOrderOnTop(true);
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.start_video);
        startVideoView.setVideoURI(uri);
        startVideoView.setVisibility(View.VISIBLE);
        // Playback starts as soon as the resource is prepared, and each completion runs
        // playStartAnimation.
        startVideoView.setOnPreparedListener(mediaPlayer -> startVideoView.start());
        startVideoView.setOnCompletionListener(mediaPlayer -> playStartAnimation(button, mediaPlayer));
    }

    private void showLivenessResults(int[] reasonStringResIds) {
        if (finished) {
            RegulaLog.d("Skip show liveness results when activity has finished");
            return;
        }
        // Clearing awaitingResponse makes handleResponse ignore late responses until the next
        // capture.
        awaitingResponse = false;
        processingFragment.showResults(reasonStringResIds);
        showCustomLayout();
    }

    private void runWithErrorInBackground(LivenessErrorCode error, Runnable task) {
        // A new single-thread executor is created per call, keeping bitmap conversion off the UI
        // thread; its thread ends with the task.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            finishWithError(error, task);
        });
        worker.shutdown();
    }

    private void cancelOnBack() {
        RegulaLog.d("Cancel process by back button");
        // Both flags are cleared so late responses and timeouts no longer act.
        awaitingResponse = false;
        livenessActive = false;
        if (lastResponse != null)
            FaceSDK.Instance().notifyLivenessResult(lastResponse);
        else
            runWithErrorInBackground(LivenessErrorCode.CANCELLED,
                    () -> FaceSDK.Instance().notifyLivenessResult(lastResponse));
    }

    private void cancelProcess() {
        RegulaLog.d("Cancel process");
        awaitingResponse = false;
        livenessActive = false;
        // When nothing has been received yet, a CANCELLED error is built in the background and
        // then goes through notifyResult, which finishes the activity.
        if (lastResponse != null)
            notifyResult(lastResponse);
        else
            runWithErrorInBackground(LivenessErrorCode.CANCELLED,
                    () -> notifyResult(lastResponse));
        // A running detector is aborted as well.
        if (isStartRecording) {
            ((FaceDetectorModule) faceDetector).abort();
        }
    }

    private void setupStartScreen() {
        // On the first launch, go_button_state is written true but the old false value is used, so
        // the button stays disabled until the video completes. Later launches, or a skipped
        // START_STEP, enable it at once.
        boolean isSkipStart = Arrays.asList(config.getSkipStep()).contains(LivenessSkipStep.START_STEP);
        SharedPreferences preferences = getSharedPreferences("FaceSDK", Context.MODE_PRIVATE);
        boolean goState = preferences.getBoolean("go_button_state", false);
        if (!goState) {
            preferences.edit().putBoolean("go_button_state", true).apply();
        }
        boolean isButtonEnable = isSkipStart || goState;

        View startView = findViewById(R.id.startLayout);
        startView.setVisibility(View.VISIBLE);
        // The empty listener makes the start layout consume taps so they don't reach the views
        // beneath it.
        startView.setOnClickListener(v -> {
        });
        startScreenHandler = new Handler(Looper.getMainLooper());

        findViewById(R.id.exitBtn).setOnClickListener(v -> {
            startScreenHandler.removeCallbacksAndMessages(null);
            onCloseClicked();
        });

        Button button = findViewById(R.id.startBtn);
        button.setEnabled(isButtonEnable);
        // Stops the intro, hides the start screen and cancels queued replays before launching the
        // start task.
        button.setOnClickListener(v -> {
            startVideoView.stopPlayback();
            startVideoView.setVisibility(View.INVISIBLE);
            startView.setVisibility(View.INVISIBLE);
            startScreenHandler.removeCallbacksAndMessages(null);
            sendBatteryInfo();
            if (executor != null) return;
            executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // the session must be prepared by the service before liveness can start
                if (faceSession == null) {
                    try {
                        RegulaLog.d("Waiting liveness start model...");
                        // Blocks until onSessionPrepared succeeds or onDestroy releases the latch.
                        startLatch.await();
                    } catch (InterruptedException e) {
                        RegulaLog.e(e);
                    }
                }
                // After a release by onDestroy, finished stops liveness from starting on a dead
                // activity.
                if (finished)
                    return;
                this.runOnUiThread(this::startLiveness);
            });
            // The worker's thread ends with its one task; the executor stays as the started mark.
            executor.shutdown();
        });
        setupStartVideo(button);

        if (isSkipStart) {
            // With START_STEP skipped, the start path runs immediately without user input.
            button.performClick();
        }
    }

    private boolean canRetry() {
        // tryId is incremented on every call. With 3 attempts and tryId starting at 0, calls give
        // 1, 2 and 3 → true, then 4 → false. A count of 0 or less means unlimited attempts.
        tryId++;
        int maxCount = config.getAttemptsCount();
        boolean canRetry = maxCount <= 0 || tryId <= maxCount;
        RegulaLog.d("Do user has ability to retry: " + canRetry);
        return canRetry;
    }

    private void resetDefaults() {
        RegulaLog.d("Set up default values");
        // lastResponse and frameData are cleared, so a cancel after a reset builds a fresh
        // CANCELLED error without a stale snapshot.
        isStartRecording = true;
        ((FaceDetectorModule) faceDetector).resetDetector();
        lastResponse = null;
        frameData = null;
    }

    private void enableProcessing() {
        ignoreFrames = false;
        livenessActive = true;
        // The light hint is hidden only for the front camera.
        if (cameraFragment.getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT)
            uiFragment.setLightVisibility(View.INVISIBLE);
    }

    private void stopOnTimeout() {
        // Without an active liveness run, for example after a response or a cancel, the timeout is
        // ignored.
        if (!livenessActive) return;
        RegulaLog.d("Stop liveness");
        stopAnimation();
        runWithErrorInBackground(LivenessErrorCode.PROCESSING_TIMEOUT, () -> {
            // Retries left show two general retry reasons. Otherwise the PROCESSING_TIMEOUT error
            // built by finishWithError is delivered.
            if (canRetry()) {
                RegulaLog.d("Show result by timeout");
                showLivenessResults(new int[]{
                        R.string.livenessRetry_text_environment,
                        R.string.livenessRetry_text_subject
                });
            } else {
                notifyResult(lastResponse);
            }
        });
    }

    @Override
    protected void showCameraError(CameraErrorCode error) {
        super.showCameraError(error);
        // CAMERA_NOT_AVAILABLE maps to itself, and every other camera error becomes
        // CAMERA_NO_PERMISSION. The response is stored so a later cancel reports it.
        LivenessErrorCode result = LivenessErrorCode.CAMERA_NO_PERMISSION;
        if (error == CameraErrorCode.CAMERA_NOT_AVAILABLE)
            result = LivenessErrorCode.CAMERA_NOT_AVAILABLE;
        lastResponse = new LivenessResponse.Builder()
                .setException(new LivenessErrorException(result))
                .build();
    }

    @Override
    public void onFaceCaptured(String tag, byte[] livenessData, String metadata) {
        super.onFaceCaptured(tag, livenessData, metadata);
        RegulaLog.d("face detection complete");
        uiFragment.clearNotificationStatus();
        processingFragment.showProcessing();
        // awaitingResponse is set before the request goes out, so handleResponse accepts its
        // reply. The callback reaches handleResponse through a weak reference.
        awaitingResponse = true;
        apiClient.setNetworkInterceptor(FaceSDK.Instance().networkInterceptorListener);
        apiClient.setLivenessCallback(new WeakReference<>((ApiRequestFactory.Callbacks.LivenessResultCallback) this::handleResponse));
        apiClient.sendLivenessRequest(getApplicationContext(), tag, livenessData, metadata, faceSession.transactionId, faceSession.sessionId);
    }

    @Override
    public void onStageChanged(byte[] frameData, int newSector) {
        super.onStageChanged(frameData, newSector);
        RegulaLog.d("Moved to new stage");
        // Kept so a later error response can carry this frame as a snapshot.
        this.frameData = frameData;
        faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Near);
        uiFragment.clearNotificationStatus();
        uiFragment.setCameraSwapButtonEnable(false);
        // Frames are ignored for 1000 ms after a stage change, then the detector resumes. The swap
        // button stays disabled for the rest of the attempt.
        ignoreFrames = true;
        mainHandler.postDelayed(() -> {
            ignoreFrames = false;
            ((FaceDetectorModule) faceDetector).resume();
        }, 1000);
    }

    @Override
    public void onFrameSkipped() {
        // A skipped frame ends the check at once with PROCESSING_FRAME_FAILED.
        notifyResult(new LivenessResponse.Builder()
                .setException(new LivenessErrorException(LivenessErrorCode.PROCESSING_FRAME_FAILED))
                .build());
    }

    @Override
    public void onTimeout(byte[] frameData, String metadata) {
        super.onTimeout(frameData, metadata);
        RegulaLog.d("timeout from Core");
        videoStatus = 2;
        // stopOnTimeout runs before onAborted, while livenessActive is still set.
        stopOnTimeout();
        onAborted(frameData, metadata);
    }

    @Override
    public void onCloseClicked() {
        RegulaLog.d("Click on close button in liveness activity");
        // Both close and cancel cancel the process first and then run the base close handling.
        cancelProcess();
        super.onCloseClicked();
    }

    @Override
    public void onCancelClicked() {
        RegulaLog.d("Click on cancel button in liveness activity");
        cancelProcess();
        super.onCloseClicked();
    }

    @Override
    protected String getSessionId() {
        // A session id from the configuration wins over the service session. The result is null
        // before a session is prepared when none is configured.
        String sessionId = config.getSessionId();
        if (sessionId == null) {
            sessionId = faceSession == null
                    ? null
                    : faceSession.sessionId;
        }
        return sessionId;
    }

    @Override
    protected boolean isVideoQueued() {
        return false;
    }

    @Override
    protected void startNewSession() {
        // Detector state is reset before every base session start.
        resetDefaults();
        super.startNewSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when onCreate returned early.
        if (apiClient != null)
            apiClient.release();
        // Releases a start worker still waiting for a session.
        if (startLatch != null)
            startLatch.countDown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor listeners registered in onResume are removed here.
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        // Pausing during an active run ends the attempt: the detector is aborted or stopped, the
        // timeout path runs and the video encoder is completed.
        if (!livenessActive) return;
        RegulaLog.d("Stop liveness by timeout");
        if (isStartRecording) {
            RegulaLog.d("Abort face detector module");
            ((FaceDetectorModule) faceDetector).abort();
        } else {
            stopDetection();
        }
        videoStatus = 3;
        stopOnTimeout();
        completeVideoEncoder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensors are skipped when onCreate returned early and sensorManager is null. Each sensor
        // is registered only if the device has it.
        if (sensorManager == null) return;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes a queued intro replay so the video does not restart while the activity is
        // stopped.
        if (startScreenHandler != null)
            startScreenHandler.removeCallbacksAndMessages(null);
    }
}
