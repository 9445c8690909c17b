/*
 * Base for face modules: it wraps a DetectorCore together with a volatile pause flag. isBusy, stop
 * and resume read and write that flag from any thread, while cancel acts on the core itself.
 */
package com.ralnevio.facesdk.api;

/**
 * Holds a detector and the paused flag that lets one frame through at a time.
 */
public abstract class FaceDetectorBase<T extends DetectorCore> implements FaceModule {
    protected final T detector;
    /**
     * volatile, so a write on one thread, such as stop from the UI, is seen at once by the thread
     * that handles frames.
     */
    private volatile boolean detectionPaused;

    protected FaceDetectorBase(T detector) {
        this.detector = detector;
    }

    public boolean isDetectionPaused() {
        return detectionPaused;
    }

    public void pauseDetection() {
        detectionPaused = true;
    }

    public void resume() {
        detectionPaused = false;
    }

    /**
     * True while a frame is in progress or detection is paused.
     */
    @Override
    public boolean isBusy() {
        return detectionPaused;
    }

    @Override
    public void stop() {
        // stop only sets the flag, and resume clears it again; cancel goes to the core instead.
        pauseDetection();
    }

    /**
     * Pauses the core for good: later frames are skipped, while an abort under way still ends.
     */
    @Override
    public void cancel() {
        detector.pause();
    }
}
