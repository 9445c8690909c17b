/*
 * Draws one ring-shaped segment between innerRect and outerRect, where the ring's thickness is the
 * stored progress fraction times sectorWidth, animated whenever progress changes. setState
 * switches between active (0) and inactive (1) by fading alpha and choosing the fill colour.
 * onDraw paints nothing while the view is inactive or while the two rects are equal. The geometry
 * fields and sectorPath come from SectorViewBase; until innerRect is set, setProgress and setState
 * only store values.
 */
package com.ralnevio.facesdk.api;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.R;

public class CurrentSectorView extends SectorViewBase {
    // 0: active, 1: not active
    private int state = 1;
    private Paint fillPaint;
    private float progress;

    private void animateSector(float prevProgress, float diff, ValueAnimator animation) {
        // The animated value runs 1..60, so the inset is sectorWidth * (prevProgress + diff * v /
        // 60); with sectorWidth 20, prevProgress 0.25 and diff 0.5 it grows from about 5.17 px at
        // v=1 to 15 px at v=60.
        float progress = sectorWidth * diff * (int) animation.getAnimatedValue() / 60.0F + sectorWidth * prevProgress;
        // A new RectF is built on every frame, grown by the same amount on all four sides, so the
        // ring stays concentric with innerRect.
        outerRect = new RectF(
                innerRect.left - progress, innerRect.top - progress,
                innerRect.right + progress, innerRect.bottom + progress
        );
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((innerRect == null || innerRect.equals(outerRect)) || state == 1)
            return;

        sectorPath.reset();
        // Start angles step backwards by sector number: with startAngleOffset 0 and sectorAngle
        // 45, sector 2 starts at -90 degrees.
        float startAngle = startAngleOffset - (sectorNumber * sectorAngle);
        // The outer arc runs forward and the inner arc runs back with a negative sweep; arcTo
        // joins the two with straight lines, and filling the path closes it into a wedge of the
        // ring.
        sectorPath.arcTo(outerRect, startAngle, sectorAngle);
        sectorPath.arcTo(innerRect, startAngle + sectorAngle, -sectorAngle);
        canvas.drawPath(sectorPath, fillPaint);
    }

    public void setState(int state, boolean isTargetSector) {
        RegulaLog.d("Set state: " + state + " is target: " + isTargetSector + " sector: " + sectorNumber);
        this.state = state;
        clearAnimation();

        switch (state) {
            case 0:
                // active
                animate().alpha(1f).setDuration(500);
                if (innerRect == null) {
                    return;
                }
                fillPaint.setColor(isTargetSector ?
                        getResources().getColor(R.color.facesdk_sector_view_current_sector_fill_active) :
                        getResources().getColor(R.color.facesdk_sector_view_current_sector_fill));

                // Rebuilds outerRect at once from the stored progress without animating, so a
                // sector that becomes active again shows its current thickness immediately.
                float progress = this.progress * sectorWidth;
                outerRect = new RectF(
                        innerRect.left - progress, innerRect.top - progress,
                        innerRect.right + progress, innerRect.bottom + progress
                );
                break;
            case 1:
                // not active
                animate().alpha(0f).setDuration(250);
                if (innerRect == null) {
                    return;
                }
                // Inactive sectors always use the plain fill colour, whatever target colour they
                // had before.
                fillPaint.setColor(getResources().getColor(R.color.facesdk_sector_view_current_sector_fill));
                break;
            default:
        }
    }

    public CurrentSectorView(Context context) {
        super(context);
    }

    @Override
    protected void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.facesdk_sector_view_current_sector_fill));
        fillPaint.setStrokeWidth(strokeWidth);
        // FILL_AND_STROKE widens the filled wedge by half of strokeWidth on each edge.
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
    }

    public void reset() {
        RegulaLog.d("Reset sector view");
        fillPaint.setColor(getResources().getColor(R.color.facesdk_sector_view_current_sector_fill));
        // Alpha is set directly instead of animated. setProgress(0) still animates the ring back
        // to zero when innerRect is set.
        setAlpha(0f);
        setProgress(0f);
        state = 1;
    }

    public void setProgress(float progress) {
        RegulaLog.d("Progress in view: " + progress + " prev progress: " + this.progress +
                " sector: " + sectorNumber + " alpha: " + getAlpha());
        float prevProgress = this.progress;
        this.progress = progress;

        if (innerRect == null)
            return;

        // A positive diff grows the ring and a negative diff shrinks it; each call starts its own
        // 100 ms animator.
        float diff = progress - prevProgress;

        ValueAnimator animator = ValueAnimator.ofInt(1, 60);
        animator.setDuration(100);
        animator.setInterpolator(new DecelerateInterpolator());
        // The lambda captures prevProgress and diff at the time of the call. Overlapping calls
        // each keep writing outerRect, and whichever frame runs last sets the drawn ring.
        animator.addUpdateListener(update -> animateSector(prevProgress, diff, update));
        animator.start();
    }

}
