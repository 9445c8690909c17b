/*
 * Animator listener that sets processingHint to false on its capture activity when the animation
 * it is attached to ends. Every other animator event keeps the adapter's empty default.
 */
package com.ralnevio.facesdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimationEndListener extends AnimatorListenerAdapter {

    final BaseFaceCaptureActivity activity;

    AnimationEndListener(BaseFaceCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);
        activity.processingHint = false;
    }
}
