package com.ralnevio.facesdk.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralnevio.facesdk.api.FaceRegion;
import com.ralnevio.facesdk.api.FeedbackMessage;
import com.ralnevio.facesdk.api.ProcessingStage;

import java.util.List;

/**
 * The overlay over the camera: the dimmed screen with the oval cut out and the sector ring.
 * TODO issue 5
 */
public class FaceAreaView extends FrameLayout {
    private RectF ovalRect;
    private boolean lightOn;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static RectF getOvalRect(FaceAreaView view, FaceRegion region, float scaleX, float scaleY, int previewWidth, int previewHeight) {
        float cx = region.center.x * scaleX;
        float cy = region.center.y * scaleY;
        return new RectF(cx - region.axis.x * scaleX, cy - region.axis.y * scaleY, cx + region.axis.x * scaleX, cy + region.axis.y * scaleY);
    }

    public void setBackgroundOverlayTransparent(boolean transparent) {
    }

    public void setOvals(List<FaceRegion> ovals, float scaleX, float scaleY, int previewWidth, int previewHeight) {
        ovalRect = getOvalRect(this, ovals.get(0), scaleX, scaleY, previewWidth, previewHeight);
    }

    public RectF getOvalRectF() {
        return ovalRect;
    }

    public void setStage(ProcessingStage stage) {
    }

    public void setSectors(int numSectors, int numSteps) {
    }

    public void setNumSectors(int numSectors) {
    }

    public void setRotation(int quarterTurns) {
    }

    public void setTargetSector(int sector) {
    }

    public void setCurrSector(int sector) {
    }

    public void setProgress(float progress) {
    }

    public void setFaceHoldStill(boolean holdStill) {
    }

    public void showHoldStill() {
    }

    public void hideHoldStill() {
    }

    public void showDirectionHint() {
    }

    public void hideDirectionHint() {
    }

    public boolean showHintAnimation(RectF faceBounds, FeedbackMessage message, Animator.AnimatorListener listener) {
        return false;
    }

    public void setLightState(boolean on) {
        lightOn = on;
    }

    public int getOverlayColor() {
        return lightOn ? Color.WHITE : Color.BLACK;
    }

    public void start() {
    }

    public void restart() {
    }
}
