/*
 * Abstract base screen for a face capture: it hosts a camera fragment and a UI fragment, passes
 * preview frames to a face detector module, draws the detector's ovals, sectors and hints over the
 * preview, and records the frames to a video that is later uploaded as a liveness video. Each
 * frame goes from onFrame to the encoder and, unless frames are ignored or the detector is busy,
 * to the detector. The detector reports back through onStageChanged, onFaceCaptured, onTimeout and
 * showFaceMessage. Close, back, timeout and capture each stop or cancel the detector and complete
 * the encoder. Subclasses supply the request tag, the session id and whether videos are queued.
 */
package com.ralnevio.facesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.ralnevio.common.CameraCallbacks;
import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.VideoRecordingActivity;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.VideoEncoder;
import com.ralnevio.facesdk.animation.AnimationSurfaceView;
import com.ralnevio.facesdk.api.FaceCaptureResult;
import com.ralnevio.facesdk.api.FaceDetectionResult;
import com.ralnevio.facesdk.api.FaceDetectorModule;
import com.ralnevio.facesdk.api.FaceModule;
import com.ralnevio.facesdk.api.FaceRegion;
import com.ralnevio.facesdk.api.DeviceInfo;
import com.ralnevio.facesdk.api.FeedbackMessage;
import com.ralnevio.facesdk.api.FeedbackState;
import com.ralnevio.facesdk.api.LivenessVideoUploader;
import com.ralnevio.facesdk.api.MessageStyle;
import com.ralnevio.facesdk.api.ProcessingStage;
import com.ralnevio.facesdk.callback.FaceCaptureCallback;
import com.ralnevio.facesdk.configuration.CameraConfiguration;
import com.ralnevio.facesdk.enums.CameraErrorCode;
import com.ralnevio.facesdk.enums.FaceCaptureErrorCode;
import com.ralnevio.facesdk.exception.FaceCaptureException;
import com.ralnevio.facesdk.fragment.FaceDefaultUiFragment;
import com.ralnevio.facesdk.fragment.FaceUiFragment;
import com.ralnevio.facesdk.listener.IVideoEncoderCompletion;
import com.ralnevio.facesdk.listener.NetworkInterceptorListener;
import com.ralnevio.facesdk.model.results.FaceCaptureResponse;
import com.ralnevio.facesdk.view.FaceAreaView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;

public abstract class BaseFaceCaptureActivity<T extends CameraConfiguration> extends VideoRecordingActivity implements CameraCallbacks, FaceUiFragment.FaceUiListener, FaceDetectorModule.Listener {

    /**
     * startNewSession moves this layout vertically so that the ovals sit centred in the overlay.
     */
    protected View cameraConstraintLayout;
    /**
     * When there is no torch, setFlashLight paints this with the overlay colour so the screen
     * lights the face.
     */
    protected View cameraPreviewHolder;
    protected FaceAreaView faceAreaView;

    private View copyrightLayout;
    /**
     * The value -1 means no camera has been chosen yet, and onCreate then picks the first
     * front-facing camera. onCameraSwapClicked steps this value down and wraps it to cameraCount -
     * 1.
     */
    protected int cameraId = -1;
    protected int cameraCount;
    FaceUiFragment uiFragment;
    /**
     * The window brightness read in onResume. onPause restores it, and setFlashLight passes it to
     * the UI fragment for the screen light.
     */
    protected float screenBrightness;
    /**
     * Set only on the screen-light path of setFlashLight, when the camera has no torch.
     */
    protected boolean flashLightOn;
    protected FaceModule faceDetector;
    protected FaceCaptureResult faceSession;
    protected int initialSector = 0;
    /**
     * The sector that the arrow hint points at. onStageChanged and changeTargetSector set it.
     */
    private int targetSector;

    /**
     * Set by finish(); if it is set, onResume finishes the screen again.
     */
    protected boolean finished;

    private AnimationSurfaceView animationView;
    protected T config;
    /**
     * The attempt's number, which canRetry counts; the uploader sends it as the try id of each
     * liveness video.
     */
    protected int tryId = 1;
    /**
     * Output paths of finished videos, keyed by the session's transactionId and kept for later
     * upload.
     */
    protected HashMap<String, String> videoPathsByKey;
    /**
     * While true, onFrame still feeds frames to the encoder but not to the detector. Camera swaps
     * and stopDetection set it.
     */
    protected boolean ignoreFrames = true;
    /**
     * Counts ignored frames in a row so that only the first five are logged; it is reset when a
     * frame gets through.
     */
    protected int ignoredFrameCount = 0;
    private LivenessVideoUploader videoUploader;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Finishes the screen on FaceSdkSession.sendFinishBroadcast, which onBackPressed sends.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * notify user by callback
     */
    @SuppressWarnings("WeakerAccess")
    protected void notifyClientAndFinish(FaceCaptureResponse response) {
        // Clearing the callback means a second call does not reach the same client callback again.
        // The session is then marked inactive before the screen closes.
        RegulaLog.d("Notify client and finish activity");
        FaceSdkSession session = FaceSDK.Instance();
        FaceCaptureCallback callback = session.faceCaptureCallback;
        if (callback != null)
            callback.onFaceCaptured(response);
        session.faceCaptureCallback = null;
        session.sessionActive = false;
        finish();
    }

    /**
     * Hides the UI and camera containers and shows the custom layout; onFaceCaptured calls it once
     * capture ends.
     */
    protected void showCustomLayout() {
        FrameLayout uiContainer = findViewById(R.id.uiFrameLayout);
        uiContainer.setVisibility(View.INVISIBLE);
        FrameLayout cameraContainer = findViewById(R.id.cameraFrameLayout);
        cameraContainer.setVisibility(View.INVISIBLE);
        FrameLayout uiCustom = findViewById(R.id.uiCustomLayout);
        uiCustom.setVisibility(View.VISIBLE);
    }

    @CallSuper
    protected void startNewSession() {
        RegulaLog.d("Called start new session");
        // update ovals and indicators
        final FaceDetectionResult ovalConfiguration = ((FaceDetectorModule) faceDetector).getOvalConfig(this.faceSession, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight(), cameraFragment.getCameraOrientation(), cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT, DeviceInfo.getScreenBrightness(getApplicationContext()),
                ((BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                cameraFragment.getHorizontalViewAngle(), cameraFragment.getFocalLength(),
                null);
        // Frame axes map to swapped preview axes. For example, a 1280x720 frame on a 1080x1920
        // preview gives scaleWidth = 1920 / 1280 = 1.5 and scaleHeight = 1080 / 720 = 1.5.
        float scaleWidth = (cameraFragment.getPreviewHeight() / (float) cameraFragment.getFrameWidth());
        float scaleHeight = (cameraFragment.getPreviewWidth() / (float) cameraFragment.getFrameHeight());

        faceAreaView.setOvals(ovalConfiguration.ovals,
                scaleHeight,
                scaleWidth,
                cameraFragment.getPreviewWidth(),
                cameraFragment.getPreviewHeight()
        );
        faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Normal);
        // Oval 1 is treated as the outer face oval, so the detector must return at least two
        // ovals. The animation view is sized to twice its axes; axes of 200 by 260 give a view of
        // 400 by 520.
        FaceRegion face = ovalConfiguration.ovals.get(1);
        int sectorCount = ovalConfiguration.numSectors;

        ViewGroup.LayoutParams layoutParams = animationView.getLayoutParams();
        layoutParams.height = (int) (face.axis.y * 2);
        layoutParams.width = (int) (face.axis.x * 2);
        animationView.setLayoutParams(layoutParams);
        animationView.setNumSectors(sectorCount);

        RectF faceInnerOval = FaceAreaView.getOvalRect(faceAreaView, ovalConfiguration.ovals.get(0),
                scaleHeight,
                scaleWidth,
                cameraFragment.getPreviewWidth(),
                cameraFragment.getPreviewHeight());

        RectF faceOuterOval = FaceAreaView.getOvalRect(faceAreaView, ovalConfiguration.ovals.get(1),
                scaleHeight,
                scaleWidth,
                cameraFragment.getPreviewWidth(),
                cameraFragment.getPreviewHeight());

        // Centres the taller oval vertically, less a fixed shift. For example, a view height of
        // 1920, an oval height of 900 and a shift of 100 give (1920 - 900) / 2 - 100 = 410, so the
        // layout moves up by 410 pixels.
        float ovalHeight = Math.max(faceInnerOval.height(), faceOuterOval.height());
        float availableHeight = faceAreaView.getHeight();
        float offsetY = (availableHeight - ovalHeight) / 2.0f - getResources().getDimension(R.dimen.facesdk_camera_constraint_layout_shift);
        cameraConstraintLayout.setY(-(float) Math.floor(offsetY));
        faceAreaView.setSectors(ovalConfiguration.numSectors, ovalConfiguration.numSteps);
        faceAreaView.setNumSectors(ovalConfiguration.numSectors);
        // The orientation in degrees becomes quarter turns, so 270 gives 3.
        faceAreaView.setRotation(cameraFragment.getCameraOrientation() / 90);

        // A new encoder is made only while recording is on. It writes into a FaceVideo path under
        // the app's files directory.
        if (!isStartRecording) {
            RegulaLog.d("Video encoder is not initialized");
        } else {
            videoEncoder = new VideoEncoder(this, isVideoQueued(), new File(this.getFilesDir(), "FaceVideo").getPath());
            setupVideoEncoderSettings();
            startVideoEncoding();
        }
    }

    @Override
    public void onFaceCaptured(String tag, byte[] livenessData, String metadata) {
        RegulaLog.d("Face detection completed");
        // stop animation
        animationView.stopAnimation();
        faceAreaView.setFaceHoldStill(false);
        stopDetection();
        showCustomLayout();
        completeVideoEncoder();
    }

    @Override
    public void onStageChanged(byte[] frame, int newSector) {
        RegulaLog.d("Processing state changed");
        // animate sector status
        faceAreaView.setFaceHoldStill(false);
        // Kept so that a FollowTheArrow hint in showFaceMessage points at the newest target.
        targetSector = newSector;
        faceAreaView.setTargetSector(newSector);
    }

    // region FaceUiListener

    @Override
    public boolean isFlashLightOn() {
        // True if either the screen-light state or the camera torch is on.
        return flashLightOn || cameraFragment.isFlashLightOn();
    }

    // endregion

    protected void stopAnimation() {
        animationView.stopAnimation();
    }

    @Override
    public void onBackPressed() {
        FaceSDK.Instance().sendFinishBroadcast(this);
        if (faceDetector != null)
            ((FaceDetectorModule) faceDetector).cancel();
        videoStatus = 1;
        completeVideoEncoder();
    }

    // region cameraCallbacks

    boolean processingHint;

    @Override
    public void onTimeout(byte[] frame, String metadata) {
        stopDetection();
        completeVideoEncoder();
    }

    @Override
    public void onCameraOpened(boolean success) {
        if (!success) {
            notifyClientAndFinish(new FaceCaptureResponse.Builder().setException(new FaceCaptureException(FaceCaptureErrorCode.CAMERA_NO_PERMISSION)).build());
            ((FaceDetectorModule) faceDetector).cancel();
            uiFragment.setNotificationStatusText(getString(R.string.noCameraPermission_title_unavailable));
        }
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK && !cameraFragment.checkIfTorchAvailable()) {
            uiFragment.setLightVisibility(View.GONE);
        } else if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            uiFragment.onLightButtonClicked(true);
            uiFragment.setLightVisibility(View.INVISIBLE);
        } else {
            uiFragment.setLightVisibility(config.isTorchButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        }
        uiFragment.setCloseButtonVisibility(config.isCloseButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        // Passes the overlay's oval rectangle to the UI fragment so that it can lay out around the
        // oval.
        uiFragment.onFaceAreaViewPositionUpdated(faceAreaView.getOvalRectF());
    }

    @Override
    public void onCameraSwapClicked() {
        RegulaLog.d("Click on swap button in parent activity");
        uiFragment.onLightButtonClicked(false);
        setFlashLight(false);
        if (--cameraId < 0)
            cameraId = cameraCount - 1;

        ignoreFrames = true;
        cameraFragment.switchCamera(cameraId);
    }

    @Override
    public void onCloseClicked() {
        RegulaLog.d("Called click on close button in parent activity");
        videoStatus = 1;
        if (faceDetector != null)
            ((FaceDetectorModule) faceDetector).cancel();
        completeVideoEncoder();
    }

    @Override
    public void onLightClicked(boolean newState) {
        setFlashLight(newState);
    }

    /**
     * With a torch, the camera fragment switches it. Otherwise the screen acts as the light: the
     * state is kept in flashLightOn, brightness goes to the UI fragment, and the overlay and
     * preview background take the light colour.
     */
    private void setFlashLight(boolean newState) {
        if (cameraFragment.checkIfTorchAvailable()) {
            cameraFragment.flashLight(newState);
        } else {
            flashLightOn = newState;
            uiFragment.setScreenBrightness(screenBrightness);
            faceAreaView.setLightState(newState);
            cameraPreviewHolder.setBackgroundColor(faceAreaView.getOverlayColor());
        }
    }

    /**
     * Starts encoding and handles the finished file. If videos are not queued and the value stored
     * under the key is null or differs from the key, the output path is stored under the key.
     * Otherwise the file is uploaded with the try id captured here.
     */
    private void startVideoEncoding() {
        RegulaLog.d("Start encoding video");
        // Try id and session key are captured when encoding starts, so the completion callback
        // uses those values even if the fields change later.
        int recordingTryId = tryId;
        final String currentKey = faceSession != null ? faceSession.transactionId : null;
        videoEncoder.startEncode((status, outputPath) -> {
            RegulaLog.d("Encoding finished, output file: " + outputPath);
            String videoKey = videoPathsByKey.get(currentKey);

            if (!isVideoQueued() && (videoKey == null || !videoKey.equals(currentKey))) {
                RegulaLog.d("Put video to queue");
                videoPathsByKey.put(currentKey, outputPath);
            } else {
                sendLivenessVideo(outputPath, recordingTryId);
            }
        });
    }

    // endregion

    protected void showCameraError(CameraErrorCode error) {
        View unavailableContainer = findViewById(R.id.unavailableLayout);
        unavailableContainer.setVisibility(View.VISIBLE);
        unavailableContainer.findViewById(R.id.exitBtn).setOnClickListener(closeView -> onCloseClicked());
    }

    /**
     * Sent with every frame given to the detector.
     */
    protected abstract String getRequestTag();

    /**
     * Sent with each uploaded liveness video.
     */
    protected abstract String getSessionId();

    /**
     * Chooses the encoder's mode and whether a finished video is uploaded at once.
     */
    protected abstract boolean isVideoQueued();

    /**
     * Does nothing if the file does not exist. The transaction id is read at send time, and the
     * encoder's current status and fixed-size flag are sent with it.
     */
    protected void sendLivenessVideo(String path, int tryId) {
        RegulaLog.d("Send liveness video");
        File content = new File(path);
        if (!content.exists())
            return;

        final String key = faceSession != null ? faceSession.transactionId : null;
        String sessionId = getSessionId();

        videoUploader.uploadLivenessVideo(content, videoEncoder.getCurrentVideoStatus(), videoEncoder.getIsFixedVideoSize(), key, sessionId, tryId);
    }

    /**
     * The first switch picks the hint text and, for arrow hints, the sector and direction. The
     * second drives the overlay cues. The hint starts empty, so Empty, unlisted messages and a
     * null message all clear the status text.
     */
    public void showFaceMessage(FeedbackMessage feedbackMessage, MessageStyle messageStyle, float progress, int currentSector, FeedbackState.FeedbackInfo.HintInfo.HintStyle hintStyle, RectF faceBounds, ProcessingStage stage) {
        String hint = "";
        boolean clockwise = false;
        int sector = 0;

        if (!processingHint) {
            if (feedbackMessage != null) {
                switch (feedbackMessage) {
                    case eFL_Message_Empty:
                        break;
                    case eFL_Message_FitFaceIntoOval:
                        hint = getString(R.string.hint_fit2);
                        break;
                    case eFL_Message_FollowTheArrow:
                        // FollowTheArrow points at the stored target sector. LookStraight points at the
                        // current sector and turns clockwise.
                        sector = targetSector;
                        hint = getString(R.string.hint_turnHead);
                        break;
                    case eFL_Message_LookStraight:
                        hint = getString(R.string.hint_lookStraight);
                        sector = currentSector;
                        clockwise = true;
                        break;
                    case eFL_Message_HoldStill:
                        hint = getString(R.string.hint_stayStill);
                        break;

                    case eFL_Message_MoveCloser:
                        hint = getString(R.string.hint_moveCloser);
                        break;
                    case eFL_Message_MoveAway:
                        hint = getString(R.string.hint_moveAway);
                        break;
                    case eFL_Message_ShowOnlyOneFace:
                        hint = getString(R.string.faceLivenessShowOnlyOneFace);
                        break;
                }
                switch (feedbackMessage) {
                    case eFL_Message_FollowTheArrow:
                    case eFL_Message_LookStraight:
                        faceAreaView.showDirectionHint();
                        animationView.showDirection(sector, clockwise);
                        break;
                    case eFL_Message_MoveAway:
                    case eFL_Message_MoveCloser:
                        // Move hints animate only in the Normal stage.
                        if (stage == ProcessingStage.eFL_ProcessingStage_Normal)
                            processingHint = faceAreaView.showHintAnimation(faceBounds, feedbackMessage, new AnimationEndListener(this));
                        break;
                    case eFL_Message_FitFaceIntoOval:
                        // FitFaceIntoOval also needs face bounds to place the animation.
                        if (faceBounds != null && stage == ProcessingStage.eFL_ProcessingStage_Normal)
                            processingHint = faceAreaView.showHintAnimation(faceBounds, feedbackMessage, new AnimationEndListener(this));
                        break;
                    // This covers Empty, HoldStill and ShowOnlyOneFace. Only HoldStill shows the
                    // hold-still cue, and the direction cues are always hidden.
                    default:
                        if (feedbackMessage == FeedbackMessage.eFL_Message_HoldStill) {
                            faceAreaView.showHoldStill();
                        } else {
                            faceAreaView.hideHoldStill();
                        }
                        faceAreaView.hideDirectionHint();
                        animationView.hideDirection();
                        break;
                }
            }
            uiFragment.setNotificationStatusText(hint);
        }

        // Style, progress and current sector are always applied, even while a hint animation runs.
        uiFragment.setMessageStyle(messageStyle);
        faceAreaView.setProgress(progress);
        faceAreaView.setCurrSector(currentSector);
    }

    /**
     * The arrow cues are hidden before the target changes, so no arrow shows the old sector; the
     * next FollowTheArrow message shows the new one.
     */
    public void changeTargetSector(int newSector) {
        faceAreaView.hideDirectionHint();
        animationView.hideDirection();
        RegulaLog.d("Target sectore changed from " + targetSector + " to " + newSector);
        targetSector = newSector;
        faceAreaView.setTargetSector(newSector);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RegulaLog.d("onCreate in parent activity");
        super.onCreate(savedInstanceState);
        videoPathsByKey = new HashMap<>();
        // From Android Q, the system's forced dark mode is kept from recolouring the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().getRootView().setForceDarkAllowed(false);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.facesdk_activity_face_capture);
        // Not exported, so only broadcasts from inside the app reach it; sendFinishBroadcast also
        // sets the package.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent extras = getIntent();

        if (extras != null) {

            // A missing extra counts as true. The early returns come before the fragments,
            // detector and uploader are created, leaving only the error layout active.
            if (!extras.getBooleanExtra("PermissionGranted", true)) {
                showCameraError(CameraErrorCode.CAMERA_NO_PERMISSION);
                return;
            }
            if (!extras.getBooleanExtra("AnyCameraAvailable", true)) {
                showCameraError(CameraErrorCode.CAMERA_NOT_AVAILABLE);
                return;
            }

            // Without the extra, the configuration the screen set before this call is kept.
            if (extras.getParcelableExtra("configuration") != null)
                config = extras.getParcelableExtra("configuration");

            // If the configured id is -1, the front-camera search below runs.
            if (config != null)
                cameraId = config.getCameraId();
        }

        cameraCount = Camera.getNumberOfCameras();
        // If no camera faces front, cameraId stays -1.
        if (cameraId == -1) {
            // pick the first front-facing camera
            for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraIndex, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = cameraIndex;
                    break;
                }
            }
        }

        faceAreaView = findViewById(R.id.faceOverlayLayout);
        faceAreaView.setBackgroundOverlayTransparent(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragments are looked up by tag first, so a recreated screen does not add them twice.
        cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("cameraFragmentTag");
        uiFragment = (FaceUiFragment) fragmentManager.findFragmentByTag("uiTag");

        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();

            // DeviceInfo.currentCameraId is updated only when a new camera fragment is made.
            DeviceInfo.currentCameraId = cameraId;
            final Bundle bundle = new Bundle();
            bundle.putInt("cameraID", cameraId);
            cameraFragment.setArguments(bundle);
            fragmentManager.beginTransaction()

                    .add(R.id.cameraFrameLayout, cameraFragment, "cameraFragmentTag").commit();
        }

        if (uiFragment == null) {
            // A registered UI class is built through its public no-argument constructor. Any
            // reflection failure is logged and the default fragment is used instead.
            if (config.getRegisteredUiFragmentClass() != null) {
                try {
                    uiFragment = (FaceUiFragment) config.getRegisteredUiFragmentClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
                         InvocationTargetException err) {
                    RegulaLog.e(err);
                }
            }

            if (uiFragment == null)
                uiFragment = new FaceDefaultUiFragment();

            Bundle bundle = new Bundle();

            bundle.putBoolean(FaceUiFragment.SHOW_HELP_TEXT_ANIMATION_KEY, config.isShowHelpTextAnimation());
            uiFragment.setArguments(bundle);

            fragmentManager.beginTransaction()

                    .add(R.id.uiFrameLayout, uiFragment, "uiTag").commit();
        }

        // A new detector is made on each onCreate, with this screen as its listener.
        faceDetector = new FaceDetectorModule(getApplicationContext(), this);

        // Fixes the encoder's start orientation at 0 and requests a fixed frame rate and a
        // 1280x720 preview.
        startVideoOrientation = 0;
        cameraFragment.setFixedFps(true);
        cameraFragment.setPreviewSize(1280, 720);
        cameraFragment.setPreviewSizeType(3);
        cameraConstraintLayout = findViewById(R.id.cameraConstraintLayout);
        cameraPreviewHolder = findViewById(R.id.cameraPreviewHolder);

        final TextView debugInfoTxt = findViewById(R.id.debugInfoTxt);

        copyrightLayout = findViewById(R.id.copyrightLayout);
        if (!config.hasCopyright())
            copyrightLayout.setVisibility(View.GONE);

        animationView = findViewById(R.id.glSurface);
        // Draws the animation surface above the camera preview.
        animationView.setZOrderOnTop(true);

        // The service URL comes from the intent extra first, then the SDK value, then the default.
        String baseUrl = FaceSDK.Instance().serviceUrl;
        // The intent's extra, when it has one, replaces the SDK value. A null result falls back to
        // the default service URL.
        if (extras != null && extras.getStringExtra("serviceUrl") != null)
            baseUrl = extras.getStringExtra("serviceUrl");

        if (baseUrl == null) {
            baseUrl = "https://backend.service.example";
        }

        LivenessVideoUploader.Builder builder = new LivenessVideoUploader.Builder(baseUrl);

        // network listener (optional)
        WeakReference<NetworkInterceptorListener> listener = FaceSDK.Instance().networkInterceptorListener;
        if (listener != null)
            builder.setListener(listener.get());

        // video upload callback (optional)
        WeakReference<IVideoEncoderCompletion> videoCallback = FaceSDK.Instance().videoEncoderCallback;
        if (videoCallback != null)
            builder.setVideoCallback(videoCallback.get());

        videoUploader = builder.build();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the finish receiver, drops pending main-thread work and cancels the
        // detector.
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        mainHandler.removeCallbacksAndMessages(null);
        if (faceDetector != null)
            ((FaceDetectorModule) faceDetector).cancel();
    }

    @Override
    public void onFrame(byte[] frameData) {
        addFrameToEncoder(frameData);

        if (ignoreFrames) {
            // The counter is compared before it is incremented, so values 0 to 4 log and later
            // ignored frames stay quiet.
            if (ignoredFrameCount++ < 5)
                RegulaLog.d("onFrame: Preview frame when completed already, ignoring");
            return;
        }
        ignoredFrameCount = 0;

        if (!((FaceDetectorModule) faceDetector).isBusy() && cameraFragment.getByteBuffer(frameData) != null) {
            RegulaLog.d("onFrame: put frame to Face Detector Module");
            ((FaceDetectorModule) faceDetector).detectFrame(getApplicationContext(), cameraFragment.getByteBuffer(Arrays.copyOf(frameData, frameData.length)), getRequestTag());
        }
    }

    @CallSuper
    protected void stopDetection() {
        ignoreFrames = true;
        ((FaceDetectorModule) faceDetector).stop();
        isStartRecording = false;
    }

    @Override
    protected void onPause() {
        RegulaLog.d("onPause in base activity");
        super.onPause();
        if (animationView != null) {
            animationView.stopAnimation();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onResume() {
        RegulaLog.d("onResume in base activity");
        super.onResume();
        if (finished) {
            finish();
        } else {
            RegulaLog.d("screen brightness");
            screenBrightness = getWindow().getAttributes().screenBrightness;
        }
    }

    @Override
    public void finish() {
        super.finish();
        finished = true;
    }
}
