package com.ralnevio.common.video;

import android.content.Context;

/**
 * Encodes the NV21 frames it is given into an MP4 file in its folder (MediaCodec and MediaMuxer).
 */
public class VideoEncoder {

    public interface Callback {
        void onComplete(int status, String outputPath);
    }

    private final Context context;
    private final boolean queued;
    private final String folder;
    private int width;
    private int height;
    private int orientation;
    private int videoStatus;
    private boolean fixedVideoSize;

    public VideoEncoder(Context context, boolean queued, String folder) {
        this.context = context;
        this.queued = queued;
        this.folder = folder;
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setVideoStatus(int videoStatus) {
        this.videoStatus = videoStatus;
    }

    public int getCurrentVideoStatus() {
        return videoStatus;
    }

    public boolean getIsFixedVideoSize() {
        return fixedVideoSize;
    }

    public void startEncode(Callback callback) {
        // TODO issue 6
    }

    public void addFrame(byte[] frame) {
        // TODO issue 6
    }

    public void stopEncode() {
        // TODO issue 6
    }
}
