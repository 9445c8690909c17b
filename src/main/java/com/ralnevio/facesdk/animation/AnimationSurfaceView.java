package com.ralnevio.facesdk.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Shows the direction to turn to. TODO issue 5
 */
public class AnimationSurfaceView extends SurfaceView {
    public AnimationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumSectors(int numSectors) {
    }

    public void showDirection(int sector, boolean clockwise) {
    }

    public void hideDirection() {
    }

    public void stopAnimation() {
    }
}
