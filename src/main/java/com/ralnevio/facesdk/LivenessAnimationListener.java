/*
 * Loops an image view's animation with a pause: each time a run ends, a restart is posted 1800 ms
 * later on the activity's startScreenHandler. Start and repeat events do nothing.
 */
package com.ralnevio.facesdk;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.ImageView;

class LivenessAnimationListener implements Animation.AnimationListener {
    final ImageView imageView;
    final LivenessCaptureActivity activity;

    LivenessAnimationListener(LivenessCaptureActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Handler handler = activity.startScreenHandler;
        handler.postDelayed(() -> imageView.startAnimation(animation), 1800);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
