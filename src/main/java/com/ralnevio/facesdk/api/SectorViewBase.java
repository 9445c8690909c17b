/*
 * An abstract view for one sector of the ring around the face oval. It keeps the oval, the band
 * rectangles and the angle settings, and every setter invalidates the view so that it redraws.
 * Subclasses create their paints in initPaints.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.ralnevio.facesdk.R;

/**
 * One sector of the ring around the oval. Sector numbers count from startAngleOffset, each one
 * sectorAngle degrees further back.
 */
public abstract class SectorViewBase extends View {
    protected RectF innerRect;
    protected RectF outerRect;
    protected RectF ovalRect;
    protected final Path sectorPath = new Path();
    /**
     * 45 degrees fits eight sectors in a circle. -90 is the top, since Android measures arc angles
     * clockwise from the right.
     */
    protected float sectorAngle = 45f;
    protected float startAngleOffset = -90f;
    /**
     * -1 until setSectorNumber is called.
     */
    protected int sectorNumber = -1;
    protected float sectorWidth;
    protected float strokeWidth;

    protected SectorViewBase(Context context) {
        super(context);
        // The dimensions are read before initPaints, so subclasses can use them there; subclass
        // fields are not yet initialised at that point.
        sectorWidth = getResources().getDimension(R.dimen.facesdk_sector_width);
        strokeWidth = getResources().getDimension(R.dimen.facesdk_sector_stroke_width);
        initPaints();
    }

    protected abstract void initPaints();

    /**
     * The oval and the band's inner edge; the outer edge starts on the inner one.
     */
    public void setOvalRectF(RectF rectF) {
        ovalRect = rectF;
        // innerRect and outerRect are copies, so changing the band rects leaves the caller's rect
        // alone, while ovalRect keeps the caller's object. A null rect clears all three.
        innerRect = rectF == null ? null : new RectF(rectF);
        outerRect = innerRect == null ? null : new RectF(innerRect);
        invalidate();
    }

    public void setSectorNumber(int sectorNumber) {
        this.sectorNumber = sectorNumber;
        invalidate();
    }

    public void setSectorAngle(float sectorAngle, float startAngleOffset) {
        this.sectorAngle = sectorAngle;
        this.startAngleOffset = startAngleOffset;
        invalidate();
    }
}
