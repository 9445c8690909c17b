package com.ralnevio.facesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The hint text above the oval. TODO issue 5
 */
public class NotificationTextView extends TextView {
    private boolean showBlinkingAnimation;

    public NotificationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHintText(String text) {
        setText(text);
        setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void showHelpStyle() {
    }

    public void showErrorStyle() {
    }

    public void setShowBlinkingAnimation(boolean show) {
        showBlinkingAnimation = show;
    }
}
