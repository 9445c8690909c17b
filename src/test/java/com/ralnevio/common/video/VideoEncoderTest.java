/*
 * Checks that VideoEncoder passes every NV21 frame through the registered H.264 encoder into a
 * file in its folder, both with and without queueing. Because the encoder inverts each byte, the
 * expected file is each frame with its V,U pairs swapped and every byte inverted. The callback
 * must report the status set before stopping, along with the file's path. Extra stopEncode and
 * addFrame calls after stopping must not add anything.
 */
package com.ralnevio.common.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralnevio.facesdk.LivenessHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    @Test
    public void framesGoThroughTheEncoderIntoAFileInTheFolder() throws Exception {
        // 4x2 NV21 frames: 8 luma bytes, then two V,U pairs. The host's encoder inverts its input.
        int w = 4, h = 2, size = 12;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> {
            while (in.hasRemaining())
                out.put((byte) ~in.get());
        }));
        Application app = RuntimeEnvironment.getApplication();
        for (boolean queued : new boolean[]{false, true}) {
            // A separate folder for each run, so the second run cannot pick up the first run's
            // file.
            String folder = new File(app.getFilesDir(), "FaceVideo" + queued).getPath();
            VideoEncoder encoder = new VideoEncoder(app, queued, folder);
            encoder.setVideoSize(w, h);
            encoder.setOrientation(270);
            List<Object> done = new ArrayList<>();
            encoder.startEncode((status, path) -> { done.add(status); done.add(path); });
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            byte[] frame = new byte[size];
            // Frame n holds n*16 + i, so each frame's bytes differ from the others': byte 3 of
            // frame 1 is 19.
            for (int n = 0; n < 3; n++) {
                // One array for every frame, as the camera reuses its buffer.
                for (int i = 0; i < size; i++)
                    frame[i] = (byte) (n * 16 + i);
                // The expected bytes are taken right after addFrame, so the check fails if the
                // encoder reads the array after it has been overwritten.
                encoder.addFrame(frame);
                // i ^ 1 swaps neighbours only past the luma: byte 8 is taken from 9 and byte 9
                // from 8.
                for (int i = 0; i < size; i++) // luma as is, each V,U pair as U,V; then inverted
                    expected.write(~frame[i < w * h ? i : i ^ 1]);
            }
            encoder.setVideoStatus(2);
            // The second stop, and the frame added after it, must leave the file at exactly three
            // frames.
            encoder.stopEncode();
            encoder.stopEncode();
            encoder.addFrame(frame);

            // The callback is posted to the main looper, from the encoder's thread when queued.
            LivenessHost.waitFor("the encoder's callback", () -> !done.isEmpty());
            // The run's mode labels a failure, and the expected list reuses the received path,
            // which the next lines check.
            assertEquals(queued + "", List.of(2, done.get(1)), done);
            File file = new File((String) done.get(1));
            assertEquals(folder, file.getParent());
            assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
        }
    }
}
