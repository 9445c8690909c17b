/*
 * Passes camera frames to a DetectorCore one at a time on a background thread and turns the parsed
 * JSON feedback into Listener callbacks posted to the main thread. detectFrame reads frame
 * geometry fields that only getOvalConfig writes. Each accepted frame pauses detection, and only
 * resume() (also reached through resetDetector) lets the next frame in; resume also releases the
 * latch that abort() may be waiting on. The last processing stage and target sector are kept
 * between frames to decide whether a frame is a stage change, a target-sector change or an
 * ordinary hint.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.BaseFaceCaptureActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectorModule extends FaceDetectorBase<DetectorCore> {
    public interface Listener {
        void onFrameSkipped();
        void onAborted(byte[] frame, String metadata);
        void onTimeout(byte[] frame, String metadata);
        void onFaceCaptured(String tag, byte[] livenessData, String metadata);
        void onStageChanged(byte[] frame, int targetSector);
    }

    private final Listener listener;
    /**
     * Last stage reported by the detector. A different stage in feedback is treated as a stage
     * change, and resetDetector puts it back to Normal.
     */
    private ProcessingStage processingStage = ProcessingStage.eFL_ProcessingStage_Normal;
    /**
     * Volatile because abort's worker thread creates the latch, while resume() may count it down
     * from the frame worker or any caller thread.
     */
    private volatile CountDownLatch abortLatch;

    /**
     * Target sector from the latest feedback; resetDetector does not clear it.
     */
    private int targetSector = 0;
    private int rotation;
    private int frameWidth;
    private boolean isFrontCamera;
    private int frameHeight;

    /**
     * Every listener call is posted here so that UI callbacks run on the main thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    public FaceDetectorModule(Context context, Listener listener) {
        super(FrameProcessorFactory.create(context));
        this.listener = listener;
    }

    public void detectFrame(Context context, ByteBuffer imageData, String metaData) {
        // There are two independent pause gates: the base-class flag set while a frame is in
        // flight, and the detector's own pause set by pauseDetector.
        if (super.isDetectionPaused()) {
            RegulaLog.d("Face detector skipped frame");
            return;
        }

        if (detector == null || detector.isPaused()) {
            RegulaLog.d("Face detector skipped frame");
            return;
        }

        // set detector on pause while process detection
        // wait when last frame has been processed
        RegulaLog.d("Set detector on pause before detection");
        // Pausing before the hand-off makes a frame that arrives while the worker is busy return
        // at the first check, so frames never overlap.
        super.pauseDetection();

        // Each frame gets a fresh single-thread executor, so consecutive frames run on different
        // threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            RegulaLog.d("Run face detection");
            DetectionResult result = detector.processFrame(context, imageData,
                    frameWidth, frameHeight, rotation, isFrontCamera, metaData);

            // A null result resumes at once so that the next frame is accepted.
            if (result == null) {
                // failed to do face detection
                resume();
                return;
            }

            // Skipped frames, parse failures, captures, stage changes and timeouts return without
            // resume(), so detection stays paused after them until resume or resetDetector is
            // called.
            if (DetectionStatus.ordinalOf(result.status) == DetectionStatus.SKIPPED.ordinal()) {
                mainHandler.post(listener::onFrameSkipped);
                return;
            }

            FeedbackState feedbackState = ResultParser.parse(result.json);
            if (feedbackState == null) {
                mainHandler.post(listener::onFrameSkipped);
                return;
            }

            // Ordinal 0 carries capture results, 1 carries progress feedback and 2 reports a
            // timeout. Any other ordinal falls through to resume().
            switch (FeedbackType.ordinalOf(feedbackState.type)) {
                case 0:
                    if (feedbackState.results != null && feedbackState.results.length != 0) {
                        // Only the first result string is used as the tag; the detector's
                        // processed image is sent as livenessData.
                        mainHandler.post(() -> listener.onFaceCaptured(feedbackState.results[0], result.image, feedbackState.metadata));
                    } else {
                        mainHandler.post(listener::onFrameSkipped);
                    }
                    return;
                case 1:
                    // A stage change wins over a sector change. For example, with the stored stage
                    // Normal and feedback of another stage with sector 3, both fields update,
                    // onStageChanged gets the raw frame and sector 3, and detection stays paused.
                    if (feedbackState.stage != processingStage) {
                        processingStage = feedbackState.stage;
                        targetSector = feedbackState.targetSector;
                        // array() needs a ByteBuffer backed by an accessible array; a direct
                        // buffer makes it throw UnsupportedOperationException when the post runs.
                        mainHandler.post(() -> listener.onStageChanged(imageData.array(), feedbackState.targetSector));
                        return;
                    } else if (feedbackState.targetSector != targetSector){
                        RegulaLog.d("Module, set new target sector to: " + targetSector);
                        targetSector = feedbackState.targetSector;
                        // The listener must be a BaseFaceCaptureActivity here or the cast fails on
                        // the main thread. The lambda reads the field when it runs, not when it is
                        // posted.
                        mainHandler.post(() -> ((BaseFaceCaptureActivity)listener).changeTargetSector(targetSector));
                    } else {
                        // Only the first hint's style is passed on; it stays null when there is no
                        // info or no hints.
                        FeedbackState.FeedbackInfo.HintInfo.HintStyle hintStyle = null;
                        FeedbackState.FeedbackInfo info = feedbackState.info;
                        if (info != null && info.hints != null && info.hints.length > 0) {
                            hintStyle = info.hints[0].style;
                        }

                        FeedbackState.FeedbackInfo.HintInfo.HintStyle finalHintStyle = hintStyle;
                        mainHandler.post(() -> ((BaseFaceCaptureActivity)listener).showFaceMessage(
                                feedbackState.message, feedbackState.messageStyle, feedbackState.progress,
                                feedbackState.step, finalHintStyle, feedbackState.ovalRect, feedbackState.stage));
                    }
                    // This is the only feedback path that resumes detection, which keeps frames
                    // flowing while the user follows hints.
                    break;
                case 2:
                    mainHandler.post(() -> listener.onTimeout(result.image, feedbackState.metadata));
                    return;
            }

            // resume detection for other feedback state
            resume();
        });
        // The worker thread ends once the frame is done.
        executor.shutdown();
    }

    /**
     * Reflects only the detector's own pause, not the base-class in-flight flag that detectFrame
     * also checks.
     */
    public boolean isPaused() {
        return detector.isPaused();
    }

    public void pauseDetector() {
        detector.pause();
    }

    public void resetDetector() {
        RegulaLog.d("Reset face detection module");
        RegulaLog.d("Public reset face detector module");
        // resume() runs first, so a pending abort is released before the stage is reset.
        resume();

        // set processing stage by default
        processingStage = ProcessingStage.eFL_ProcessingStage_Normal;
    }

    @Override
    public void resume() {
        RegulaLog.d("Resume face detection module");
        super.resume();

        // countDown on a latch already at zero has no effect, so extra resume calls do nothing to
        // it.
        if (abortLatch != null) {
            abortLatch.countDown();
        }
    }

    /**
     * Stores the frame size, rotation and camera facing that every later detectFrame call passes
     * to the detector, so this must run before detection. Returns null when the detector returns no JSON
     * or JSON that does not parse.
     */
    public FaceDetectionResult getOvalConfig(FaceCaptureResult faceCaptureResult, int frameWidth,
                                             int frameHeight, int rotation, boolean isFrontCamera, int brightness, int battery,
                                             float horizontalViewAngle, float focalLength, Integer zoomFactor) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.rotation = rotation;
        this.isFrontCamera = isFrontCamera;

        DetectionResult result = detector.processImage(faceCaptureResult, frameWidth, frameHeight,
                brightness, battery, horizontalViewAngle, focalLength, zoomFactor);

        // Null, missing or empty JSON from the detector yields null, the same as unparsable JSON.
        if (result != null && result.json != null && !result.json.isEmpty()) {
            JSONObject resultJson;

            try {
                resultJson = new JSONObject(result.json);
            } catch (JSONException e) {
                // field parsing error
                e.printStackTrace();

                return null;
            }

            FaceDetectionResult faceDetectionResult = new FaceDetectionResult();
            // try to parse result fields

            JSONArray ovalsJsonArray = resultJson.optJSONArray("ovals");
            // The list stays null when "ovals" is absent, which callers can tell apart from an
            // empty list made from an array with no usable entries.
            ArrayList<FaceRegion> regions = null;
            if (ovalsJsonArray != null) {
                regions = new ArrayList<>();
                for (int i = 0; i < ovalsJsonArray.length(); i++) {
                    JSONObject ovalJsonObj = ovalsJsonArray.optJSONObject(i);
                    if (ovalJsonObj != null) {
                        // optInt gives 0 for missing or non-numeric values, so a missing axis
                        // becomes zero rather than an error.
                        int axisXRes = ovalJsonObj.optInt("axisX");
                        int axisYRes = ovalJsonObj.optInt("axisY");
                        Point axisRes = new Point(axisXRes, axisYRes);

                        JSONObject centerObj = ovalJsonObj.optJSONObject("center");
                        int centerXRes;
                        int centerYRes;
                        // Ovals without a "center" object are dropped even if they have axes; for
                        // example, an array holding one full oval and one with only axisX gives a
                        // single region.
                        if (centerObj != null) {
                            centerXRes = centerObj.optInt("x");
                            centerYRes = centerObj.optInt("y");
                            Point centerRes = new Point(centerXRes, centerYRes);

                            FaceRegion region = new FaceRegion();
                            region.axis = axisRes;
                            region.center = centerRes;

                            regions.add(region);
                        }
                    }
                }
            }

            faceDetectionResult.ovals = regions;
            // Both counts default to 0 when the keys are absent.
            faceDetectionResult.numSectors = resultJson.optInt("numSectors");
            faceDetectionResult.numSteps = resultJson.optInt("numSteps");

            return faceDetectionResult;
        }
        // failed to detect face detection config
        return null;
    }

    /**
     * If a frame is in progress, waits until resume() releases the latch. It then pauses
     * detection, runs the detector's abort, and reports the parsed result through onAborted.
     */
    public void abort() {
        RegulaLog.d("Called abort process");
        // The wait runs on a separate thread, so the caller of abort is never blocked.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Made before the check, so a resume() between the two still releases it.
            abortLatch = new CountDownLatch(1);
            // The flag is also set when a frame ended without resume (skipped, captured, stage
            // change, timeout), so in that case this waits until resume or resetDetector is
            // called.
            if (super.isDetectionPaused()) {
                // next request can be only after current detection complete!
                try {
                    // wait current detection complete
                    RegulaLog.d("Waiting when frame detection complete...");
                    abortLatch.await();
                } catch (InterruptedException e) {
                    RegulaLog.e(e);
                }
            }

            RegulaLog.d("Set detector on pause before abort operation");
            // set detector on pause
            super.pauseDetection();

            RegulaLog.d("Run abourt operation");
            DetectionResult result = detector.getDefaultResult();
            // With no default result the abort ends silently, and no listener method is called.
            if (result == null) {
                return;
            }

            // process result
            FeedbackState feedbackState = ResultParser.parse(result.json);
            // A default result that fails to parse is reported as a skipped frame, not as an
            // abort.
            if (feedbackState == null) {
                mainHandler.post(listener::onFrameSkipped);
                return;
            }

            // call listener when face detection result parsed successfully
            mainHandler.post(() -> listener.onAborted(result.image, feedbackState.metadata));
        });
        executor.shutdown();
    }
}
