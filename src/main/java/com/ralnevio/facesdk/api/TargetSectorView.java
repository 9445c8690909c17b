/*
 * Draws the oval border and one highlighted ring sector that marks the target. A change of sector
 * number moves the sector's start angle from the old position to the new one over 500 ms.
 * outerRect is derived from ovalRect in setOvalRectF, and innerRect comes from SectorViewBase.
 * onDraw draws nothing until an oval rect has been set.
 */
package com.ralnevio.facesdk.api;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.ralnevio.facesdk.R;

public class TargetSectorView extends SectorViewBase {
    private float startAngle;
    private Paint fillPaint;
    private Paint borderPaint;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ovalRect == null)
            return;

        sectorPath.reset();
        // The wedge is built as in the current-sector view, an outer arc forward and an inner arc
        // back, but it starts at the animated startAngle instead of one computed from the sector
        // number.
        sectorPath.arcTo(outerRect, startAngle, sectorAngle);
        sectorPath.arcTo(innerRect, startAngle + sectorAngle, -sectorAngle);
        canvas.drawPath(sectorPath, fillPaint);

        canvas.drawOval(ovalRect, borderPaint);
    }

    public TargetSectorView(Context context) {
        super(context);
        initPaints();
    }

    @Override
    protected void initPaints() {
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.facesdk_sector_view_target_sector_fill));
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.facesdk_sector_view_border_color));
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
    }

    @Override
    public void setOvalRectF(RectF rectF) {
        super.setOvalRectF(rectF);
        if (ovalRect == null)
            return;

        // The outer ring is the oval grown by sectorWidth on every side; an oval spanning 100..300
        // horizontally with width 20 gives 80..320.
        outerRect = new RectF(ovalRect.left - sectorWidth, ovalRect.top - sectorWidth, ovalRect.right + sectorWidth, ovalRect.bottom + sectorWidth);
    }

    @Override
    public void setSectorNumber(int sectorNumber) {
        int prevSectorNumber = this.sectorNumber;
        super.setSectorNumber(sectorNumber);

        // -1 as the previous number means no sector was set yet, so the angle jumps into place
        // without animation.
        if (prevSectorNumber == -1) {
            startAngle = startAngleOffset - (sectorAngle * sectorNumber);
        } else {
            float prevAngle = startAngleOffset - (sectorAngle * prevSectorNumber);
            float targetAngle = startAngleOffset - (sectorAngle * sectorNumber);
            // The difference is taken as is, with no wrap-around: with 45-degree sectors, going
            // from sector 0 to 7 sweeps -315 degrees through every position in between.
            float diff = targetAngle - prevAngle;
            ValueAnimator animator = ValueAnimator.ofInt(1, 60);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(update -> {
                int step = (int) update.getAnimatedValue();
                // At step 60 the angle lands exactly on targetAngle; at step 1 it has already
                // moved diff/60 from prevAngle.
                startAngle = prevAngle + (diff * step / 60);
                invalidate();
            });
            animator.start();
        }
    }
}
