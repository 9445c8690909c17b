/*
 * Shows or hides a hint line depending on whether text is present, and can make it blink with an
 * alpha animation. Blinking must be switched on through setShowBlinkingAnimation before the text
 * arrives. The two style methods change only the background tint.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

/**
 * The hint text above the oval. The error style tints its background; the text colour stays the
 * one the screen light chose, so it reads on either background.
 */
public class NotificationTextView extends TextView {
    private static final long BLINK_DURATION = 500;
    private boolean showBlinkingAnimation;

    public NotificationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null or empty hides the view; any other text shows it, blinking when that was asked for.
     */
    public void setHintText(String text) {
        // The text is set first, so a hidden view also holds the null or empty text it was given.
        setText(text);
        if (text == null || text.isEmpty()) {
            // Stops any blink, so a hidden view does not keep animating.
            clearAnimation();
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Started only when no animation is running, so each new text keeps the current blink
        // instead of restarting it.
        if (showBlinkingAnimation && getAnimation() == null) {
            // Fades from full to 30% opacity over 500 ms and back again, forever, which makes one
            // full cycle each second.
            Animation blink = new AlphaAnimation(1f, 0.3f);
            blink.setDuration(BLINK_DURATION);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            startAnimation(blink);
        }
    }

    public void showHelpStyle() {
        // A null tint list removes the error tint and leaves the background as it is drawn.
        setBackgroundTintList(null);
    }

    public void showErrorStyle() {
        setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.facesdk_notification_error)));
    }

    public void setShowBlinkingAnimation(boolean show) {
        showBlinkingAnimation = show;
    }
}
