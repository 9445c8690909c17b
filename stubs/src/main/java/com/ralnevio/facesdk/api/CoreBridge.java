// Stand-in for the native face core, which cannot be had here. It is plain Java and computes its
// feedback from the pixels of each frame it is given; it is not the real core's algorithm.
package com.ralnevio.facesdk.api;

import com.ralnevio.common.utils.CameraUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the native face core. It works on the portrait NV21 frames FrameProcessor hands
 * it (frameHeight wide, frameWidth high, as given to processImage): the bright region of the luma
 * plane is the face, and it is compared with the oval of the current stage. Sectors count
 * clockwise from the top of the oval; the sector of a face is the direction of its offset from
 * the oval's centre.
 */
public final class CoreBridge {
    /** Frames an attempt may take before the core reports its timeout. */
    private static final int MAX_FRAMES = 60;
    /** Frames the face must hold still in a stage to fill its progress. */
    private static final int HOLD_FRAMES = 5;
    private static final int NUM_SECTORS = 8;
    /** The least luma difference between the face and the background. */
    private static final int MIN_CONTRAST = 64;

    private static CoreStatus status = CoreStatus.NOT_LOADED;
    private static int width;
    private static int height;
    /** The inner (Normal stage) and outer (Near stage) ovals: centre x, centre y, axis x, axis y. */
    private static int[][] ovals;
    private static ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    private static int frames;
    private static int holdFrames;
    private static int targetSector;
    private static byte[] lastFrame;
    private static float[] lastFace;

    /**
     * Loads the core resource at that path: null when there is no file; a status of ready for a
     * file with content, failed for an empty one.
     */
    public static synchronized DetectionResult init(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            status = CoreStatus.NOT_LOADED;
            return null;
        }
        status = file.length() > 0 ? CoreStatus.READY : CoreStatus.FAILED;
        return getStatus();
    }

    /**
     * The state of the core, as its code.
     */
    public static synchronized DetectionResult getStatus() {
        return new DetectionResult(0, null, null, status.ordinal());
    }

    /**
     * Lays out the ovals for frames of that camera size and starts a new attempt.
     */
    public static synchronized DetectionResult processImage(FaceCaptureResult faceCaptureResult, int frameWidth, int frameHeight, int brightness, int battery, float horizontalViewAngle, float focalLength, Integer zoomFactor) {
        width = frameHeight;
        height = frameWidth;
        int innerX = width * 3 / 10;
        int outerX = width * 2 / 5;
        ovals = new int[][]{
                {width / 2, height / 2, innerX, innerX * 4 / 3},
                {width / 2, height / 2, outerX, outerX * 4 / 3}};
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        frames = 0;
        holdFrames = 0;
        targetSector = 0;
        lastFrame = null;
        lastFace = null;
        try {
            JSONArray list = new JSONArray();
            for (int[] oval : ovals) {
                list.put(new JSONObject().put("axisX", oval[2]).put("axisY", oval[3])
                        .put("center", new JSONObject().put("x", oval[0]).put("y", oval[1])));
            }
            JSONObject json = new JSONObject().put("ovals", list)
                    .put("numSectors", NUM_SECTORS).put("numSteps", HOLD_FRAMES);
            return new DetectionResult(0, json.toString(), null, 0);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The feedback for one portrait frame. A frame of another size than the attempt's is skipped
     * (status 4).
     */
    public static synchronized DetectionResult processFrame(byte[] frame, String tag) {
        if (ovals == null || frame == null || frame.length != width * height * 3 / 2)
            return new DetectionResult(DetectionStatus.SKIPPED.ordinal(), null, null, 0);

        lastFrame = frame;
        lastFace = findFace(frame);
        frames++;
        try {
            if (frames > MAX_FRAMES)
                return lastFrameResult(FeedbackType.FRAME_UPDATED, null);

            int[] oval = ovals[stage.ordinal()];
            int step = targetSector;
            FeedbackMessage message;
            if (lastFace == null) {
                message = FeedbackMessage.eFL_Message_FitFaceIntoOval;
            } else {
                float dx = (lastFace[0] - oval[0]) / oval[2];
                float dy = (lastFace[1] - oval[1]) / oval[3];
                float offset = (float) Math.hypot(dx, dy);
                float size = (lastFace[2] / oval[2] + lastFace[3] / oval[3]) / 2;
                if (offset > 0.15f)
                    step = sectorOf(dx, dy);
                if (offset > 0.5f) {
                    // the arrow points back towards the oval
                    message = FeedbackMessage.eFL_Message_FollowTheArrow;
                    targetSector = (step + NUM_SECTORS / 2) % NUM_SECTORS;
                } else if (size < 0.8f) {
                    message = FeedbackMessage.eFL_Message_MoveCloser;
                } else if (size > 1.2f) {
                    message = FeedbackMessage.eFL_Message_MoveAway;
                } else if (offset > 0.15f) {
                    message = FeedbackMessage.eFL_Message_LookStraight;
                } else {
                    message = FeedbackMessage.eFL_Message_HoldStill;
                }
            }

            holdFrames = message == FeedbackMessage.eFL_Message_HoldStill ? holdFrames + 1 : 0;
            float progress = holdFrames / (float) HOLD_FRAMES;
            if (holdFrames == HOLD_FRAMES) {
                holdFrames = 0;
                if (stage == ProcessingStage.eFL_ProcessingStage_Near)
                    return lastFrameResult(FeedbackType.CAPTURED, tag);
                stage = ProcessingStage.eFL_ProcessingStage_Near;
                message = FeedbackMessage.eFL_Message_Empty;
                progress = 0;
            }

            JSONObject json = document(FeedbackType.FEEDBACK)
                    .put("targetSector", targetSector)
                    .put("step", step)
                    .put("message", message.name())
                    .put("progress", progress)
                    .put("info", new JSONObject().put("hints", new JSONArray().put(new JSONObject().put("style",
                            message == FeedbackMessage.eFL_Message_HoldStill ? "ACCENT" : "NORMAL"))));
            if (lastFace != null) {
                json.put("ovalRect", new JSONObject()
                        .put("left", lastFace[0] - lastFace[2]).put("top", lastFace[1] - lastFace[3])
                        .put("right", lastFace[0] + lastFace[2]).put("bottom", lastFace[1] + lastFace[3]));
            }
            return new DetectionResult(0, json.toString(), null, 0);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * What an abort reports: the last frame's JPEG (null when no frame came) and its metadata.
     */
    public static synchronized DetectionResult getDefaultResult() {
        try {
            return lastFrameResult(FeedbackType.FRAME_UPDATED, null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A result of that type carrying the JPEG of the last frame and its metadata; a captured one
     * also carries the tag.
     */
    private static DetectionResult lastFrameResult(FeedbackType type, String tag) throws JSONException {
        JSONObject metadata = new JSONObject().put("stage", stage.name()).put("frames", frames)
                .put("face", lastFace == null ? JSONObject.NULL : new JSONArray()
                        .put(Math.round(lastFace[0] - lastFace[2])).put(Math.round(lastFace[1] - lastFace[3]))
                        .put(Math.round(lastFace[0] + lastFace[2])).put(Math.round(lastFace[1] + lastFace[3])));
        JSONObject json = document(type).put("metadata", metadata.toString());
        if (tag != null)
            json.put("results", new JSONArray().put(tag));
        byte[] image = lastFrame == null ? null
                : BitmapEncoder.encode(CameraUtil.nv21toBitmap(lastFrame, width, height));
        return new DetectionResult(0, json.toString(), image, 0);
    }

    private static JSONObject document(FeedbackType type) throws JSONException {
        return new JSONObject().put("type", type.ordinal()).put("stage", stage.name());
    }

    /**
     * The sector (clockwise from the top) that an offset from the oval's centre points into.
     */
    private static int sectorOf(float dx, float dy) {
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0)
            angle += 360;
        return (int) Math.floor(angle / (360.0 / NUM_SECTORS) + 0.5) % NUM_SECTORS;
    }

    /**
     * The bright region of the luma plane as centre x, centre y and semi-axes (from its second
     * moments), or null when there is none: too little contrast, too small, or not filling its
     * oval.
     */
    private static float[] findFace(byte[] frame) {
        int size = width * height;
        int min = 255;
        int max = 0;
        for (int i = 0; i < size; i++) {
            int luma = frame[i] & 0xff;
            min = Math.min(min, luma);
            max = Math.max(max, luma);
        }
        if (max - min < MIN_CONTRAST)
            return null;

        int threshold = (min + max) / 2;
        long count = 0;
        double sumX = 0, sumY = 0, sumXX = 0, sumYY = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((frame[y * width + x] & 0xff) > threshold) {
                    count++;
                    sumX += x;
                    sumY += y;
                    sumXX += (double) x * x;
                    sumYY += (double) y * y;
                }
            }
        }
        if (count < size / 100)
            return null;

        double cx = sumX / count;
        double cy = sumY / count;
        double axisX = 2 * Math.sqrt(sumXX / count - cx * cx);
        double axisY = 2 * Math.sqrt(sumYY / count - cy * cy);
        if (count < 0.7 * Math.PI * axisX * axisY)
            return null;
        return new float[]{(float) cx, (float) cy, (float) axisX, (float) axisY};
    }
}
