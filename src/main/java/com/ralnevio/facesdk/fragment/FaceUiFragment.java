/*
 * Abstract face capture screen that a subclass completes with a layout and its views. onCreateView
 * inflates the layout, asks for the swap camera, flash, notification and close views and caches
 * them. It then calls initUI to attach click handlers and apply the blinking hint argument. After
 * that, the host drives the screen through setters for buttons, hint text and message style.
 * setScreenBrightness forces full brightness while the listener reports flash on, then calls the
 * onScreenLightChanged hook. Each setter returns quietly when its view is absent.
 */
package com.ralnevio.facesdk.fragment;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.api.MessageStyle;
import com.ralnevio.facesdk.view.NotificationTextView;

@SuppressWarnings("unused,WeakerAccess")
public abstract class FaceUiFragment extends BaseUiFragment<FaceUiFragment.FaceUiListener> {

    /**
     * Bundle key read in initUI. With no arguments at all, the blinking setting is left untouched.
     * With arguments but no such key, false is applied.
     */
    public static final String SHOW_HELP_TEXT_ANIMATION_KEY = "showHelpTextAnimation";

    // region UI controls
    private View mCameraSwapBtn, mLightBtn;
    private TextView mNotificationTv;
    private View mCloseBtn;
    // endregion

    /* Abstract methods */
    protected abstract View getFlashLightButton(View v);

    protected abstract TextView getNotificationView(View v);

    protected abstract View getSwapCameraButton(View v);

    protected abstract int getResourceLayoutId();

    /**
     * No-op hook for subclasses.
     */
    public void onFaceAreaViewPositionUpdated(final RectF faceAreaPosition) {

    }

    @Override
    protected void initUI(View v) {
        super.initUI(v);

        // The cached fields are filled in onCreateView just before initUI, so that order is
        // required. Called any other way, these fields are null and no handlers are attached.
        if (mCameraSwapBtn != null)
            mCameraSwapBtn.setOnClickListener(view -> {
                if (mUiListener == null) {
                    RegulaLog.e("BaseUiFragment#UiListener interface is not implemented in Activity");
                    return;
                }
                mUiListener.onCameraSwapClicked();
            });

        if (mLightBtn != null)
            mLightBtn.setOnClickListener(view -> onLightButtonClicked(mUiListener != null && !mUiListener.isFlashLightOn()));

        Bundle args = getArguments();
        if (args != null) {
            boolean showBlinkingHintAnimation = args.getBoolean(SHOW_HELP_TEXT_ANIMATION_KEY, false);
            // The animation flag applies only to a NotificationTextView. A plain TextView ignores
            // it.
            if (mNotificationTv instanceof NotificationTextView)
                ((NotificationTextView)mNotificationTv).setShowBlinkingAnimation(showBlinkingHintAnimation);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getResourceLayoutId(), container, false);

        if (v != null) {
            mCameraSwapBtn = getSwapCameraButton(v);
            mLightBtn = getFlashLightButton(v);
            mNotificationTv = getNotificationView(v);
            // BaseUiFragment.initUI calls getCloseButton again. This cached reference is the one
            // setCloseButtonVisibility uses.
            mCloseBtn = getCloseButton(v);
        }

        initUI(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setCameraSwapButtonEnable(boolean enable) {
        if (mCameraSwapBtn == null) return;
        mCameraSwapBtn.setEnabled(enable);
    }

    public void setCameraSwapButtonVisibility(int visibility) {
        if (mCameraSwapBtn == null) return;
        mCameraSwapBtn.setVisibility(visibility);
    }

    public void setCloseButtonVisibility(int visibility) {
        if (mCloseBtn == null) return;
        mCloseBtn.setVisibility(visibility);
    }

    public void setLightEnabled(boolean isEnabled) {
        if (mLightBtn == null) return;
        mLightBtn.setEnabled(isEnabled);
    }

    public void setLightVisibility(int visibility) {
        if (mLightBtn == null) return;
        mLightBtn.setVisibility(visibility);
    }

    public void setMessageStyle(MessageStyle style) {
        // A style is applied only to a NotificationTextView. A null style, or a value other than
        // the two handled, leaves the view unchanged.
        if ((!(mNotificationTv instanceof NotificationTextView)) || style == null)
            return;

        switch (style) {
            case eFL_MessageStyle_Normal:
                ((NotificationTextView)mNotificationTv).showHelpStyle();
                break;
            case eFL_MessageStyle_Alarm:
                ((NotificationTextView)mNotificationTv).showErrorStyle();
                break;
        }
    }

    /**
     * isOn is the requested new state and is forwarded unchanged. FaceDefaultUiFragment overrides
     * this to also swap the flash icon.
     */
    public void onLightButtonClicked(boolean isOn) {
        if (mUiListener == null) {
            RegulaLog.e("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        mUiListener.onLightClicked(isOn);
    }

    /**
     * No-op hook that setScreenBrightness calls with the listener's flash state.
     */
    public void onScreenLightChanged(boolean flashLight) {

    }

    public void setNotificationStatusText(String text) {
        if (mNotificationTv == null) return;

        // A NotificationTextView only receives setHintText. A plain TextView gets the text and is
        // made visible here.
        if ( mNotificationTv instanceof NotificationTextView ) {
            ((NotificationTextView) mNotificationTv).setHintText(text);
        } else {
            mNotificationTv.setText(text);
            mNotificationTv.setVisibility(View.VISIBLE);
        }
    }

    public void clearNotificationStatus() {
        if (mNotificationTv == null) return;

        // This mirrors setNotificationStatusText. A plain TextView is emptied and set to GONE, so
        // it no longer takes layout space.
        if ( mNotificationTv instanceof NotificationTextView ) {
            ((NotificationTextView) mNotificationTv).setHintText(null);
        } else {
            mNotificationTv.setText(null);
            mNotificationTv.setVisibility(View.GONE);
        }
    }

    public void setScreenBrightness(float brightness) {
        // Without a listener, neither the brightness nor onScreenLightChanged is applied.
        if (mUiListener == null) {
            RegulaLog.e("BaseUiFragment#UiListener interface is not implemented in Activity");
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // Worked example: a brightness of 0.3 becomes 1f when flash is on and stays 0.3 when
            // off. Window brightness runs from 0 to 1, and a negative value defers to the user
            // setting.
            layoutParams.screenBrightness = mUiListener.isFlashLightOn() ? 1f : brightness;
            // Changes to the layout params take effect only after they are set back on the window.
            activity.getWindow().setAttributes( layoutParams );
        }
        // This runs even when getActivity is null, so subclasses still recolour for the current
        // flash state.
        onScreenLightChanged( mUiListener.isFlashLightOn());
    }

    public interface FaceUiListener extends UiListener {

        /**
         * Triggered when the user requests a camera swap by clicking the camera swap button.
         */
        void onCameraSwapClicked();

        /**
         * Indicates if the fragment has enabled light or not.
         *
         * @return <code>true</code> if the camera light should be enabled,
         * <code>false</code> if it should not be enabled.
         */
        boolean isFlashLightOn();

        /**
         * Triggered when the user requests flash light to be turned on or off
         * by clicking the camera light button.
         *
         * @param flashLightOn <code>true</code> if the user wants to turn the camera light on,
         *                     <code>false</code> if the user wants to turn the camera light off.
         */
        void onLightClicked(boolean flashLightOn);

    }
}
