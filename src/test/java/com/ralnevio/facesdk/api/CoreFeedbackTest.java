/*
 * Exercises FaceDetectorModule on synthetic frames and CoreInitializer on a resource file.
 * Recorder plays the capture screen the module reports to and turns each callback into a named
 * entry in events. run and send wait for a new entry and return it, so each test reads the
 * module's answers one frame at a time. layout asks the module for its target ovals on a 640x480
 * frame turned 270 degrees, and face paints a face scaled and shifted relative to one of those
 * ovals.
 */
package com.ralnevio.facesdk.api;

import static com.ralnevio.facesdk.api.FeedbackMessage.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.RectF;

import com.ralnevio.facesdk.LivenessHost;
import com.ralnevio.facesdk.BaseFaceCaptureActivity;
import com.ralnevio.facesdk.TestFrames;
import com.ralnevio.facesdk.callback.InitCallback;
import com.ralnevio.facesdk.configuration.CameraConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CoreFeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every callback for this test; run and send count the events before each call and read
     * back only the first entry added after it.
     */
    private final Recorder rec = new Recorder();

    /** The listener FaceDetectorModule needs: it casts it to the capture screen for hints. */
    static class Recorder extends BaseFaceCaptureActivity<CameraConfiguration> {
        /**
         * One name per callback, in arrival order.
         */
        final List<String> events = new ArrayList<>();
        FeedbackMessage message;
        MessageStyle style;
        float progress;
        byte[] image;
        String meta, tag;

        /**
         * Keeps only the message, style and progress; sector, hint, rect and stage are dropped, so
         * the tests can assert on those three alone.
         */
        @Override
        public void showFaceMessage(FeedbackMessage m, MessageStyle s, float p, int sector, FeedbackState.FeedbackInfo.HintInfo.HintStyle h, RectF r, ProcessingStage st) {
            message = m;
            style = s;
            progress = p;
            events.add("msg");
        }
        @Override public void changeTargetSector(int sector) { events.add("target"); }
        @Override public void onStageChanged(byte[] frame, int sector) { events.add("stage"); }
        /**
         * tag is set only on capture, so a timeout or abort leaves any earlier tag in place.
         */
        @Override public void onFaceCaptured(String t, byte[] i, String m) { tag = t; keep(i, m, "captured"); }
        @Override public void onTimeout(byte[] i, String m) { keep(i, m, "timeout"); }
        @Override public void onAborted(byte[] i, String m) { keep(i, m, "aborted"); }
        @Override public void onFrameSkipped() { events.add("skipped"); }
        /**
         * Overwrites image and meta on every end event, so assertions always see the latest
         * capture, timeout or abort.
         */
        void keep(byte[] i, String m, String event) { image = i; meta = m; events.add(event); }
        @Override protected String getRequestTag() { return null; }
        @Override protected String getSessionId() { return null; }
        @Override protected boolean isVideoQueued() { return false; }
    }

    /** Runs the call and waits for the one event it posts. */
    private String run(Runnable call) throws InterruptedException {
        // Taking the size before the call makes the returned entry the first one posted after it,
        // even if more arrive before the wait ends.
        int before = rec.events.size();
        call.run();
        LivenessHost.waitFor("the module's event", () -> rec.events.size() > before);
        return rec.events.get(before);
    }

    private String send(FaceDetectorModule module, byte[] frame) throws InterruptedException {
        // Hands over a frame only once isBusy() is false, one at a time, with the fixed tag that
        // the capture test later reads back from onFaceCaptured.
        LivenessHost.waitFor("the module to take a frame", () -> !module.isBusy());
        return run(() -> module.detectFrame(app, ByteBuffer.wrap(frame), "tag-1"));
    }

    private static byte[] face(FaceRegion oval, float scale, float dx) {
        // Centres the painted oval on the layout oval shifted sideways by dx semi-axes and
        // multiplies both semi-axes by scale; scale 0.5 with dx 0 gives a face half the oval's
        // size at its centre.
        return TestFrames.nv21Face(640, 480, oval.center.x + dx * oval.axis.x, oval.center.y, oval.axis.x * scale, oval.axis.y * scale);
    }

    private static FaceDetectionResult layout(FaceDetectorModule module) {
        // Fixed arguments give both tests the same layout for a 640x480 frame turned 270 degrees.
        return module.getOvalConfig(new FaceCaptureResult(), 640, 480, 270, true, 100, 50, 60f, 4f, null);
    }

    @Test
    public void faceHeldStillGoesNearThenIsCapturedAsJpeg() throws Exception {
        FaceDetectorModule module = new FaceDetectorModule(app, rec);
        FaceDetectionResult layout = layout(module);
        FaceRegion inner = layout.ovals.get(0), outer = layout.ovals.get(1);
        // The portrait frame is 480 wide, so an inner oval centred at x 240 sits in the middle,
        // and the outer oval is taller than the inner one.
        assertTrue(outer.axis.y > inner.axis.y && inner.center.x == 240 && layout.numSectors > 0);
        byte[] normal = face(inner, 1, 0), near = face(outer, 1, 0);
        String event;
        float progress = 0;
        // While the face fills the inner oval, each frame gives a hold-still message with rising
        // progress until a stage event ends the first stage.
        while ((event = send(module, normal)).equals("msg")) {
            assertEquals(eFL_Message_HoldStill, rec.message);
            assertEquals(MessageStyle.eFL_MessageStyle_Normal, rec.style);
            assertTrue(rec.progress > progress);
            progress = rec.progress;
        }
        assertEquals("stage", event);
        // resume() follows the stage event here, as it follows each abort and skip below, before
        // more frames are sent.
        module.resume();
        send(module, normal);
        // Once the stage has changed, a face the size of the inner oval is asked to move closer.
        assertEquals(eFL_Message_MoveCloser, rec.message);
        send(module, near);
        send(module, near);
        progress = rec.progress;
        // A normal-sized frame between near ones lowers the progress reached so far but keeps it
        // above zero.
        send(module, normal);
        send(module, near);
        assertTrue(rec.progress > 0 && rec.progress < progress);
        while ((event = send(module, near)).equals("msg"))
            assertEquals(eFL_Message_HoldStill, rec.message);
        assertEquals("captured", event);
        assertEquals("tag-1", rec.tag);
        JSONObject meta = new JSONObject(rec.meta);
        assertEquals("eFL_ProcessingStage_Near", meta.getString("stage"));
        JSONArray box = meta.getJSONArray("face");
        assertEquals(outer.center.x - outer.axis.x, box.getInt(0), 3);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(rec.image));
        // The JPEG is portrait, 480 wide and 640 tall; its centre pixel is the bright face and its
        // corner the dark background.
        assertEquals(480, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        assertTrue((jpeg.getRGB(240, 320) & 0xff) > 150 && (jpeg.getRGB(5, 5) & 0xff) < 60);
    }

    @Test
    public void feedbackFollowsTheFaceAbortReportsAndNoFaceTimesOut() throws Exception {
        FaceDetectorModule module = new FaceDetectorModule(app, rec);
        FaceRegion oval = layout(module).ovals.get(0);
        assertEquals("aborted", run(module::abort));
        assertNull(rec.image);
        module.resume();
        // Each case is a scale, a sideways shift in semi-axes and the expected message; only
        // FollowTheArrow is expected in the normal style.
        Object[][] cases = {{0.5f, 0f, eFL_Message_MoveCloser}, {1.4f, 0f, eFL_Message_MoveAway},
                {1f, 0.3f, eFL_Message_LookStraight}, {0.8f, 0.7f, eFL_Message_FollowTheArrow}};
        for (Object[] c : cases) {
            byte[] frame = face(oval, (float) c[0], (float) c[1]);
            // A frame may first move the target sector, which is reported as target rather than
            // msg, so the same frame is sent again to get its message.
            if (send(module, frame).equals("target"))
                send(module, frame);
            assertEquals(c[2], rec.message);
            assertEquals(c[2] == eFL_Message_FollowTheArrow, rec.style == MessageStyle.eFL_MessageStyle_Normal);
        }
        byte[] empty = TestFrames.nv21Empty(640, 480);
        send(module, empty);
        assertEquals(eFL_Message_FitFaceIntoOval, rec.message);
        // A buffer of 614400 bytes instead of NV21's 460800 for 640x480 is reported as skipped.
        assertEquals("skipped", send(module, new byte[640 * 480 * 2]));
        module.resume();
        assertEquals("aborted", run(module::abort));
        // This abort comes after frames were sent, so it carries an image, but the face entry in
        // its meta is null because the last frames held no face.
        assertTrue(rec.image.length > 0 && new JSONObject(rec.meta).isNull("face"));
        module.resume();
        String event;
        int frames = 0;
        // Empty frames keep producing messages until the timeout; the counter fails the test at
        // 100 frames instead of letting it loop forever.
        while ((event = send(module, empty)).equals("msg"))
            assertTrue(++frames < 100);
        assertEquals("timeout", event);
        assertTrue(rec.image.length > 0);

        // parse returns null both for text that is not JSON and for a message it does not
        // recognise.
        assertNull(ResultParser.parse("not json"));
        assertNull(ResultParser.parse("{\"type\":1,\"message\":\"Wink\"}"));
    }

    @Test
    public void coreInitializerReadsTheResourceFile() throws Exception {
        // The resource path is resolved first; the file is then absent, empty and finally three
        // bytes long across the three initialize calls.
        File file = new File(ResourceUtil.getResourcePath(app, "Regula/faceSdkResource.dat"));
        List<String> seen = new ArrayList<>();
        InitCallback callback = (ok, error) -> seen.add(ok + " " + (error == null ? null : error.getErrorCode()));
        CoreInitializer.initialize(app, callback);
        assertFalse(CoreInitializer.isCoreAvailable());
        file.getParentFile().mkdirs();
        file.createNewFile();
        CoreInitializer.initialize(app, callback);
        assertFalse(CoreInitializer.isCoreAvailable());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        CoreInitializer.initialize(app, callback);
        assertTrue(CoreInitializer.isCoreAvailable());
        // One callback per initialize: no file gives MISSING_CORE, an empty file gives
        // INTERNAL_CORE_ERROR, and three bytes make the core available with no error.
        assertEquals(Arrays.asList("false MISSING_CORE", "false INTERNAL_CORE_ERROR", "true null"), seen);
    }
}
