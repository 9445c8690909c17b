/*
 * Checks the video recorded for an attempt: how each way of ending the attempt tags the upload the
 * service keeps, that the uploaded bytes equal what the encoder produced, and that a refused
 * upload is reported and its file still removed. Each test starts from a check whose Start has
 * been pressed, with its transaction id kept for the asserts. uploads collects the completion's
 * transaction id and result flattened, so one upload reads as [id, success].
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnevio.facesdk.api.LivenessVideoUploader;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.listener.IVideoEncoderCompletion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class LivenessVideoTest {
    /**
     * The folder the tests expect video files in; it must be empty after an upload.
     */
    private final File videoDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FaceVideo");
    /**
     * Collects every sample the encoder gives out, for comparison with the uploaded video.
     */
    private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    private final List<Object> uploads = new Vector<>();
    /** Held here, as FaceSDK keeps it weakly. */
    private final IVideoEncoderCompletion completion = (id, success) -> uploads.addAll(List.of(id, success));
    private LivenessHost host;
    private String transactionId;

    @Before
    public void setUp() throws Exception {
        host = new LivenessHost();
        FaceSDK.Instance().setVideoEncoderCompletion(completion);
        // The host's encoder passes each frame through and keeps what it gave out.
        int size = 640 * 480 * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> {
            // The remaining input is copied out once so that the same sample goes both to the
            // encoder output and to encoded.
            byte[] sample = new byte[in.remaining()];
            in.get(sample);
            out.put(sample);
            encoded.writeBytes(sample);
        }));
        host.start(new LivenessConfiguration.Builder().build(), true);
        host.pressStart();
        // Kept right after Start so the asserts can check that the upload was for this attempt's
        // transaction.
        transactionId = host.activity.faceSession.transactionId;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void attemptVideoReachesTheServiceForItsTransactionAndIsDeleted() {
        // Face frames are fed until the check passes and the screen finishes.
        host.feedUntil("the screen to finish", host.faceFrame(), () -> host.activity.isFinishing());
        LivenessHost.waitFor("the video upload", () -> !uploads.isEmpty());
        assertEquals(List.of(transactionId, true), uploads);
        assertEquals(Set.of("liveness_default"), host.service.getVideos(transactionId).keySet());
        assertArrayEquals(encoded.toByteArray(), host.service.getVideos(transactionId).get("liveness_default"));
        // File.list returns null when the folder is missing, so this also needs the folder to
        // exist.
        assertEquals(0, videoDir.list().length);
    }

    @Test
    public void closedAttemptIsTaggedAborted() {
        // One frame before closing, so the attempt has begun taking frames.
        host.feed(host.faceFrame());
        host.activity.findViewById(R.id.uiFrameLayout).findViewById(R.id.exitBtn).performClick();
        LivenessHost.waitFor("the video upload", () -> !uploads.isEmpty());
        assertEquals(List.of(transactionId, true), uploads);
        assertEquals(Set.of("liveness_aborted"), host.service.getVideos(transactionId).keySet());
    }

    @Test
    public void pausedAttemptIsTaggedInactiveAndARefusedUploadIsReported() throws Exception {
        host.feed(host.faceFrame());
        // Paused mid-attempt: the detector's abort result (onAborted) sends the video.
        host.controller.pause();
        LivenessHost.waitFor("the video upload", () -> !uploads.isEmpty());
        assertEquals(List.of(transactionId, true), uploads);
        assertEquals(Set.of("liveness_inactive"), host.service.getVideos(transactionId).keySet());

        // The service refuses a video for a transaction it does not know; the file goes all the same.
        uploads.clear();
        File file = new File(videoDir, "refused.mp4");
        Files.write(file.toPath(), new byte[]{1});
        // An upload built directly against the service, outside any check, for a transaction named
        // unknown.
        new LivenessVideoUploader.Builder(host.service.getUrl()).setVideoCallback(completion).build()
                .uploadLivenessVideo(file, 0, false, "unknown", null, 1);
        LivenessHost.waitFor("the video upload", () -> !uploads.isEmpty());
        assertEquals(List.of("unknown", false), uploads);
        // The file is deleted even though the upload was refused.
        assertFalse(file.exists());
    }
}
