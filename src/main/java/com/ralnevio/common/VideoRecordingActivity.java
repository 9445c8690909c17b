/*
 * Base for camera screens that also record. A subclass passes each camera frame to
 * addFrameToEncoder and sets up the encoder from the CameraFragment once the camera is open. It
 * ends the recording through completeVideoEncoder. Frames reach the encoder only while
 * isStartRecording is true, and every method does nothing when the encoder is missing.
 */
package com.ralnevio.common;

import androidx.fragment.app.FragmentActivity;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.VideoEncoder;

/**
 * Camera screen that records the frames it is given into a video while isStartRecording holds.
 */
public abstract class VideoRecordingActivity extends FragmentActivity {
    protected CameraFragment cameraFragment;
    protected VideoEncoder videoEncoder;
    protected boolean isStartRecording;
    /**
     * 0 default, 1 aborted, 2 timeout, 3 inactive: handed to the encoder when the video completes.
     */
    protected int videoStatus;
    /**
     * Degrees added to the camera's orientation for the recorded video.
     */
    protected int startVideoOrientation;

    /**
     * The video takes the camera's frame size and orientation.
     */
    protected void setupVideoEncoderSettings() {
        if (videoEncoder == null || cameraFragment == null)
            return;
        // The frame size is 0x0 before the camera opens, so call this after onCameraOpened(true).
        videoEncoder.setVideoSize(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
        // Example: a camera orientation of 270 with startVideoOrientation 180 gives (270 + 180) %
        // 360 = 90.
        videoEncoder.setOrientation((cameraFragment.getCameraOrientation() + startVideoOrientation) % 360);
    }

    protected void addFrameToEncoder(byte[] frame) {
        if (videoEncoder != null && isStartRecording)
            videoEncoder.addFrame(frame);
    }

    /**
     * Ends the current video with the current videoStatus; the encoder then calls back.
     */
    protected void completeVideoEncoder() {
        if (videoEncoder == null)
            return;
        RegulaLog.d("Complete video encoder with status " + videoStatus);
        // The status must be set before stopEncode, which reads it when stopping.
        videoEncoder.setVideoStatus(videoStatus);
        videoEncoder.stopEncode();
    }
}
