/*
 * Draws the face positioning overlay over the camera preview: a dimmed layer with an oval hole, a
 * ring of sector views, and cue outlines on top. Callers first pass the frame-space ovals and the
 * scale through setOvals, then the sector count through setSectors; after that, setStage,
 * setTargetSector, setCurrSector and setProgress steer the ring. setOvals also stores the scale
 * and preview size that showHintAnimation reuses to map face bounds into view pixels. onDraw
 * paints the overlay beneath the children, and dispatchDraw paints the cues above them. restart
 * returns all of this to its first state for a new attempt.
 */
package com.ralnevio.facesdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.api.CurrentSectorView;
import com.ralnevio.facesdk.api.FaceRegion;
import com.ralnevio.facesdk.api.FeedbackMessage;
import com.ralnevio.facesdk.api.ProcessingStage;
import com.ralnevio.facesdk.api.TargetSectorView;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay over the camera: the dimmed screen with the oval cut out, the sector ring around the
 * oval (one TargetSectorView and one CurrentSectorView a sector, all made here) and the hint cues.
 */
public class FaceAreaView extends FrameLayout {
    /**
     * The length of one hint animation in milliseconds, as ValueAnimator.setDuration takes it.
     */
    private static final long HINT_DURATION = 1000;

    private final TargetSectorView targetSectorView;
    private final List<CurrentSectorView> sectorViews = new ArrayList<>();
    private final Path overlayPath = new Path();
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once from resources; it sets both the direction dot's radius and its distance outside
     * the oval.
     */
    private final float sectorWidth;

    /**
     * The attempt's ovals in view pixels, inner (Normal stage) first, and the mapping that made
     * them, which face bounds go through too.
     */
    private final List<RectF> ovalRects = new ArrayList<>();
    private float scaleX;
    private float scaleY;
    /**
     * Kept for showHintAnimation, which derives the frame's width from one of the two sizes.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Stored even when no ovals exist yet, so setOvals can apply it later.
     */
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    /**
     * The oval currently shown. It is null until an oval for the stage exists, and until then the
     * overlay has no hole and no cue is drawn.
     */
    private RectF ovalRect;

    private int numSectors;
    // FaceDetectorModule also starts from sector 0 and reports only changes.
    private int targetSector = 0;
    /**
     * -1 means that no sector is current, and sectorView turns it into null.
     */
    private int currSector = -1;
    /**
     * Kept across sector changes, so a sector that newly becomes current starts from the last
     * reported value.
     */
    private float progress;

    private boolean holdStill;
    private boolean directionHint;
    private ValueAnimator hintAnimator;
    private RectF hintRect;

    private boolean overlayTransparent;
    private boolean lightOn;
    /**
     * The camera orientation in quarter turns, as startNewSession passes it: how the core's frame
     * is turned from the camera's.
     */
    private int quarterTurns;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this the overlay would never be painted.
        setWillNotDraw(false);
        sectorWidth = getResources().getDimension(R.dimen.facesdk_sector_width);
        cuePaint.setStyle(Paint.Style.STROKE);
        // Cue outlines are drawn at twice the thickness of the ring's stroke.
        cuePaint.setStrokeWidth(getResources().getDimension(R.dimen.facesdk_sector_stroke_width) * 2);
        markerPaint.setColor(getResources().getColor(R.color.facesdk_sector_view_target_sector_fill));
        targetSectorView = new TargetSectorView(context);
        // Added first, so the sector views added later draw above the target band.
        addView(targetSectorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The oval in view pixels. The region is in the upright frame's pixels; scaleX and scaleY take
     * it to the preview, which CameraFragment lays out from the view's top left corner.
     */
    public static RectF getOvalRect(FaceAreaView view, FaceRegion region, float scaleX, float scaleY, int previewWidth, int previewHeight) {
        // Each axis is a half-length. For example, center (100, 150) and axis (40, 60) with scale
        // 2 give the box (120, 180, 280, 420).
        return toViewRect(region.center.x, region.center.y, region.axis.x, region.axis.y, scaleX, scaleY);
    }

    /**
     * The center and the half-axes are scaled per axis, so unequal scaleX and scaleY stretch the
     * oval.
     */
    private static RectF toViewRect(float centerX, float centerY, float axisX, float axisY, float scaleX, float scaleY) {
        float x = centerX * scaleX;
        float y = centerY * scaleY;
        return new RectF(x - axisX * scaleX, y - axisY * scaleY, x + axisX * scaleX, y + axisY * scaleY);
    }

    public void setBackgroundOverlayTransparent(boolean transparent) {
        overlayTransparent = transparent;
        invalidate();
    }

    public void setOvals(List<FaceRegion> ovals, float scaleX, float scaleY, int previewWidth, int previewHeight) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        // Cleared first, so a second call replaces the earlier ovals rather than appending to
        // them.
        ovalRects.clear();
        for (FaceRegion oval : ovals)
            ovalRects.add(getOvalRect(this, oval, scaleX, scaleY, previewWidth, previewHeight));
        // Reapplies the last stage so that the shown oval and the ring pick up the new geometry.
        setStage(stage);
    }

    public RectF getOvalRectF() {
        return ovalRect;
    }

    /**
     * Normal shows the inner oval, Near the outer one; the ring follows the oval.
     */
    public void setStage(ProcessingStage stage) {
        this.stage = stage;
        // Every stage other than Near uses the inner oval at index 0.
        int index = stage == ProcessingStage.eFL_ProcessingStage_Near ? 1 : 0;
        // With too few ovals, the stage is only remembered and the previous oval stays shown.
        if (index >= ovalRects.size())
            return;
        ovalRect = ovalRects.get(index);
        targetSectorView.setOvalRectF(ovalRect);
        for (CurrentSectorView view : sectorViews)
            view.setOvalRectF(ovalRect);
        invalidate();
    }

    /**
     * Makes one CurrentSectorView a sector, replacing those of an earlier attempt. The ring has no
     * use for the step count.
     */
    public void setSectors(int numSectors, int numSteps) {
        // The earlier attempt's views are detached from the layout before the list is emptied.
        for (CurrentSectorView view : sectorViews)
            removeView(view);
        sectorViews.clear();
        for (int i = 0; i < numSectors; i++) {
            CurrentSectorView view = new CurrentSectorView(getContext());
            view.setSectorNumber(i);
            // hidden until it is the current sector, as reset leaves it
            view.setAlpha(0f);
            // ovalRect is null before setOvals has run, and setStage passes the oval to these
            // views later.
            if (ovalRect != null)
                view.setOvalRectF(ovalRect);
            sectorViews.add(view);
            // Each view fills the whole view, so all sectors share the oval's coordinates.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // No sector is current in a new ring, but progress keeps its value.
        currSector = -1;
        setNumSectors(numSectors);
    }

    /**
     * Each sector spans 360 / numSectors degrees; the target band is placed again at that angle.
     */
    public void setNumSectors(int numSectors) {
        this.numSectors = numSectors;
        float sectorAngle = 360f / numSectors;
        // This centres sector 0's band at the top: with 4 sectors the angle is 90 and the offset
        // is -135, so the band spans -135 to -45. Zero sectors give an infinite angle rather than
        // an exception, because the division is in float.
        float startAngleOffset = getSectorMiddle(0, numSectors) - sectorAngle / 2f;
        targetSectorView.setSectorAngle(sectorAngle, startAngleOffset);
        for (CurrentSectorView view : sectorViews)
            view.setSectorAngle(sectorAngle, startAngleOffset);
        // Sent again because the band's place depends on the new angle.
        targetSectorView.setSectorNumber(targetSector);
    }

    /**
     * The screen angle (degrees, 0 right, 90 down) of a sector's middle. Sector 0 is at the top of
     * the oval, each next one a sector further counter-clockwise on the screen: clockwise in the
     * front camera's unmirrored frame, as the core counts.
     */
    public static float getSectorMiddle(int sector, int numSectors) {
        // With 4 sectors: sector 0 is at -90 (top), 1 at -180 (left), 2 at -270 (bottom) and 3 at
        // -360 (right).
        return -90f - sector * 360f / numSectors;
    }

    /**
     * This overloads View.setRotation(float) with an int, so it only stores the value and does not
     * rotate the view; the value is used by the next showHintAnimation.
     */
    public void setRotation(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    public void setTargetSector(int sector) {
        targetSector = sector;
        targetSectorView.setSectorNumber(sector);
        // Only the current sector's look depends on the target, so it alone is refreshed, and
        // nothing changes while no sector is current.
        CurrentSectorView current = sectorView(currSector);
        if (current != null)
            current.setState(0, currSector == targetSector);
        invalidate();
    }

    /**
     * The current sector's band shows the progress; the one before goes inactive.
     */
    public void setCurrSector(int sector) {
        // Repeated reports of the same sector change nothing.
        if (sector == currSector)
            return;
        // When currSector is -1 or out of range, there is no previous band to change.
        CurrentSectorView previous = sectorView(currSector);
        if (previous != null)
            previous.setState(1, false);
        // Stored even when no view exists for the sector; later progress then simply goes nowhere.
        currSector = sector;
        CurrentSectorView current = sectorView(sector);
        if (current != null) {
            // The new band takes the last reported progress instead of starting empty.
            current.setProgress(progress);
            current.setState(0, sector == targetSector);
        }
    }

    /**
     * The progress of the current sector, 0 to 1 of the band's width.
     */
    public void setProgress(float progress) {
        // Stored even with no current sector, so the next sector to become current shows it.
        this.progress = progress;
        CurrentSectorView current = sectorView(currSector);
        if (current != null)
            current.setProgress(progress);
    }

    private CurrentSectorView sectorView(int sector) {
        // The bounds check covers -1 as well as sectors beyond the count that setSectors made.
        return sector >= 0 && sector < sectorViews.size() ? sectorViews.get(sector) : null;
    }

    /**
     * showHoldStill and hideHoldStill both route here, and dispatchDraw reads the flag.
     */
    public void setFaceHoldStill(boolean holdStill) {
        this.holdStill = holdStill;
        invalidate();
    }

    public void showHoldStill() {
        setFaceHoldStill(true);
    }

    public void hideHoldStill() {
        setFaceHoldStill(false);
    }

    public void showDirectionHint() {
        directionHint = true;
        invalidate();
    }

    public void hideDirectionHint() {
        directionHint = false;
        invalidate();
    }

    /**
     * For MoveCloser, MoveAway and FitFaceIntoOval: an outline runs from the face bounds (frame
     * pixels, as the ovals, in the front camera's unmirrored frame) to the oval, growing or
     * shrinking. The bounds are mirrored as the preview shows them and the sectors are placed.
     * Returns true while it runs; the listener hears its end. False when there is no oval, no face
     * or another message.
     */
    public boolean showHintAnimation(RectF faceBounds, FeedbackMessage message, Animator.AnimatorListener listener) {
        // There is nothing to animate towards without an oval, and nothing to animate from without
        // a face.
        if (ovalRect == null || faceBounds == null)
            return false;
        if (message != FeedbackMessage.eFL_Message_MoveCloser && message != FeedbackMessage.eFL_Message_MoveAway
                && message != FeedbackMessage.eFL_Message_FitFaceIntoOval)
            return false;
        // The camera's frame turned by an odd count of quarter turns is as wide as the camera's
        // frame is high, which the preview's width matches.
        float frameWidth = quarterTurns % 2 == 1 ? previewWidth / scaleX : previewHeight / scaleY;
        // Mirrors horizontally, then scales like the ovals: in a frame 480 wide, a face centred at
        // x 100 is drawn from x 380.
        RectF from = toViewRect(frameWidth - faceBounds.centerX(), faceBounds.centerY(), faceBounds.width() / 2f,
                faceBounds.height() / 2f, scaleX, scaleY);
        // A copy, so a stage change during the animation does not move its end.
        RectF to = new RectF(ovalRect);
        hintAnimator = ValueAnimator.ofFloat(0f, 1f);
        hintAnimator.setDuration(HINT_DURATION);
        hintAnimator.addUpdateListener(animation -> {
            // Each edge is interpolated linearly: at f 0.5, a left edge going from 100 to 200 sits
            // at 150.
            float f = animation.getAnimatedFraction();
            hintRect = new RectF(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
                    from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
            invalidate();
        });
        // Clears the outline when the animation ends, including after restart cancels it.
        hintAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hintRect = null;
                invalidate();
            }
        });
        // The caller's listener is added beside the internal one and receives the same events.
        hintAnimator.addListener(listener);
        hintAnimator.start();
        return true;
    }

    /**
     * With the screen as the light, the overlay turns light.
     */
    public void setLightState(boolean on) {
        lightOn = on;
        invalidate();
    }

    public int getOverlayColor() {
        // Resolved from resources on every draw, so a light state change shows on the next frame.
        return getResources().getColor(lightOn ? R.color.facesdk_overlay_light : R.color.facesdk_overlay);
    }

    /**
     * Shows the overlay with no cue.
     */
    public void start() {
        // Clears the cue flags but leaves any running hint animation alone.
        holdStill = false;
        directionHint = false;
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * For a new attempt: ends a running hint, empties every band and goes back to the Normal oval.
     */
    public void restart() {
        // Cancelling also ends the animator, which clears the hint outline through its end
        // listener.
        if (hintAnimator != null)
            hintAnimator.cancel();
        for (CurrentSectorView view : sectorViews)
            view.reset();
        currSector = -1;
        progress = 0f;
        // Shows the inner oval again, provided setOvals has run.
        setStage(ProcessingStage.eFL_ProcessingStage_Normal);
        start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A transparent overlay draws nothing here, while the ring and the cues still draw in
        // dispatchDraw.
        if (overlayTransparent)
            return;
        overlayPath.reset();
        // Even-odd filling turns the oval inside the full rectangle into a hole through which the
        // preview shows.
        overlayPath.setFillType(Path.FillType.EVEN_ODD);
        overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // Without an oval, the whole view is dimmed.
        if (ovalRect != null)
            overlayPath.addOval(ovalRect, Path.Direction.CW);
        overlayPaint.setColor(getOverlayColor());
        canvas.drawPath(overlayPath, overlayPaint);
    }

    /**
     * The cues go over the ring: hold still as a green oval, the hint outline, and a dot outside
     * the middle of the target sector for the direction (both in the target's colour, which shows
     * on the dark and the light overlay).
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // No cue is drawn before an oval exists.
        if (ovalRect == null)
            return;
        // Hold still is drawn first, so the hint outline goes over it when both are shown.
        if (holdStill) {
            cuePaint.setColor(getResources().getColor(R.color.facesdk_sector_view_current_sector_fill_active));
            canvas.drawOval(ovalRect, cuePaint);
        }
        if (hintRect != null) {
            cuePaint.setColor(getResources().getColor(R.color.facesdk_sector_view_target_sector_fill));
            canvas.drawOval(hintRect, cuePaint);
        }
        // Sectors are required here because getSectorMiddle divides by their count.
        if (directionHint && numSectors > 0) {
            double angle = Math.toRadians(getSectorMiddle(targetSector, numSectors));
            // The dot sits on an ellipse two sector widths outside the oval: for a target at -180,
            // it lands at centerX minus rx, on the oval's centre line.
            float rx = ovalRect.width() / 2f + sectorWidth * 2;
            float ry = ovalRect.height() / 2f + sectorWidth * 2;
            canvas.drawCircle(ovalRect.centerX() + rx * (float) Math.cos(angle),
                    ovalRect.centerY() + ry * (float) Math.sin(angle), sectorWidth / 2f, markerPaint);
        }
    }
}
