/*
 * Turns a stream of camera frames into an H.264 MP4 file. startEncode picks the file name and time
 * origin. Each addFrame converts one NV21 frame to the codec's semi-planar input and feeds
 * MediaCodec, and drain moves encoded samples into MediaMuxer. The codec and muxer are created on
 * the first frame and torn down in stopEncode, which sends the end of stream, drains everything
 * and posts onComplete. All codec work goes through run, so in queued mode it stays on one worker
 * thread in call order. Size and orientation must be set before the first frame, as open reads
 * them.
 */
package com.ralnevio.common.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;

import com.ralnevio.common.utils.RegulaLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Encodes the NV21 frames it is given into an MP4 file in its folder (MediaCodec and MediaMuxer).
 * A queued encoder does the encoding on its own thread; otherwise it runs on the caller's thread.
 * The callback is posted to the main thread.
 */
public class VideoEncoder {

    public interface Callback {
        void onComplete(int status, String outputPath);
    }

    private static final String MIME_TYPE = "video/avc";
    /**
     * Only a configuration value for the codec; each frame's timestamp comes from the clock, not
     * from this rate.
     */
    private static final int FRAME_RATE = 30;
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every second.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * A 10 ms wait for a codec buffer, used while waiting for input and while draining at the end
     * of stream.
     */
    private static final long TIMEOUT_US = 10000;

    private final Context context;
    private final String folder;
    /**
     * Set for a queued encoder only.
     */
    private final ExecutorService worker;
    private int width;
    private int height;
    private int orientation;
    private int videoStatus;

    private boolean started;
    private Callback callback;
    private String outputPath;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Set from the format-changed event in drain, which the codec gives before its first encoded
     * buffer.
     */
    private int track = -1;
    /**
     * Tells stopEncode whether the muxer was started and whether the file holds anything.
     */
    private boolean sampleWritten;
    /**
     * System.nanoTime at startEncode; frame timestamps are measured from it.
     */
    private long startNanos;

    public VideoEncoder(Context context, boolean queued, String folder) {
        this.context = context;
        this.folder = folder;
        // A single-thread executor runs tasks one at a time in submission order, so frames and the
        // end of stream reach the codec in call order.
        worker = queued ? Executors.newSingleThreadExecutor() : null;
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Degrees the player turns the video by (the muxer's orientation hint).
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setVideoStatus(int videoStatus) {
        this.videoStatus = videoStatus;
    }

    public int getCurrentVideoStatus() {
        return videoStatus;
    }

    /**
     * The video keeps the camera's frame size, so it is never a fixed-size (out-of-liveness) one.
     */
    public boolean getIsFixedVideoSize() {
        return false;
    }

    /**
     * Frames are taken from now until stopEncode. The encoder and the file in the folder open with
     * the first frame, so a video that gets no frame holds nothing.
     */
    public void startEncode(Callback callback) {
        this.callback = callback;
        // The name uses the wall-clock milliseconds at start; the file itself is only created in
        // open.
        outputPath = new File(folder, "video_" + System.currentTimeMillis() + ".mp4").getPath();
        startNanos = System.nanoTime();
        started = true;
    }

    private boolean open() {
        // The result of mkdirs is not checked: if the folder cannot be made, the MediaMuxer
        // constructor throws an IOException and open returns false.
        new File(folder).mkdirs();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel each second: 640x480 gives 1228800 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Must be set before the muxer starts, which happens only in drain.
            muxer.setOrientationHint(orientation);
            return true;
        } catch (IOException e) {
            RegulaLog.e(e);
            return false;
        }
    }

    /**
     * Encodes one NV21 frame of the video size; ignored unless encoding has started. When the
     * encoder cannot open, the video ends with no callback.
     */
    public void addFrame(byte[] frame) {
        if (!started)
            return;
        // started is cleared so later frames return at once and stopEncode does nothing.
        if (codec == null && !open()) {
            started = false;
            return;
        }
        // The timestamp is taken on the caller's thread, so queueing delays do not shift it; a
        // frame 40 ms after startEncode gets 40000.
        long timeUs = (System.nanoTime() - startNanos) / 1000;
        // A queued frame is copied, as the camera reuses its buffer.
        byte[] data = worker != null ? frame.clone() : frame;
        run(() -> {
            int index = nextInputBuffer();
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // The buffer is cleared and filled from the start, and queued with the frame's full
            // length.
            putNv12(input, data);
            codec.queueInputBuffer(index, 0, data.length, timeUs, 0);
            // A non-blocking drain after each frame passes finished samples to the muxer and frees
            // output buffers for the codec.
            drain(false);
        });
    }

    /**
     * Ends the stream, writes the rest of the file and posts the callback with the status and path.
     * Without an encoded sample no file is left. Later calls do nothing.
     */
    public void stopEncode() {
        if (!started)
            return;
        started = false;
        // Status and end time are captured now, so a setVideoStatus after this call does not
        // change what the callback reports.
        int status = videoStatus;
        long timeUs = (System.nanoTime() - startNanos) / 1000;
        run(() -> {
            // Null when no frame ever arrived: nothing was opened, and only the callback runs.
            if (codec != null) {
                codec.queueInputBuffer(nextInputBuffer(), 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
                codec.stop();
                codec.release();
                if (sampleWritten)
                    muxer.stop();
                muxer.release();
                // A muxer with no sample was never started, so it is only released and its empty
                // file removed. The callback still gets outputPath either way.
                if (!sampleWritten)
                    new File(outputPath).delete();
            }
            // The Handler is built on the context's main looper, so onComplete runs there even
            // when this task runs on the worker.
            new Handler(context.getMainLooper()).post(() -> callback.onComplete(status, outputPath));
        });
        // shutdown lets the already submitted stop task finish but refuses any later task.
        if (worker != null)
            worker.shutdown();
    }

    private void run(Runnable task) {
        // When not queued the task runs inline, so addFrame and stopEncode block the caller until
        // the codec work is done.
        if (worker != null)
            worker.execute(task);
        else
            task.run();
    }

    /**
     * Waits for a free input buffer, taking the output meanwhile.
     */
    private int nextInputBuffer() {
        int index;
        // A negative index means no input buffer freed up within the 10 ms timeout.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0)
            drain(false);
        return index;
    }

    /**
     * NV21 keeps V before U in each chroma pair; the encoder's semi-planar input (NV12) keeps U
     * first.
     */
    private void putNv12(ByteBuffer input, byte[] nv21) {
        int ySize = width * height;
        input.put(nv21, 0, ySize);
        // Example: chroma bytes V0 U0 V1 U1 are written as U0 V0 U1 V1.
        for (int i = ySize; i + 1 < nv21.length; i += 2) {
            input.put(nv21[i + 1]);
            input.put(nv21[i]);
        }
    }

    /**
     * Moves the encoded output to the muxer: what is ready now, or everything up to the end of the
     * stream.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            // At end of stream each wait is up to 10 ms, and the loop only ends on the
            // end-of-stream flag. Otherwise it returns on the first negative result other than a
            // format change.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                // Codec config data reaches the muxer through the output format. The muxer starts
                // with the first sample, as it cannot stop without one.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    if (!sampleWritten)
                        muxer.start();
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                    sampleWritten = true;
                }
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream buffer is the codec's last output.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            } else if (!endOfStream) {
                return;
            }
        }
    }
}
