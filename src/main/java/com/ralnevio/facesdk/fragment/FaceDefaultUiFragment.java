/*
 * Default concrete face capture UI. It supplies the facesdk_fragment_default_ui layout and finds
 * the close, camera swap, flash and notification views by id, keeping its own references as the
 * base class asks for them. When the screen light changes, icon buttons are tinted black with
 * light on and white otherwise, and the notification view gets a matching background and text
 * colour. A click on the light button also swaps the flash icon between its on and off drawables.
 */
package com.ralnevio.facesdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnevio.facesdk.R;

@SuppressWarnings("WeakerAccess,unused")
public class FaceDefaultUiFragment extends FaceUiFragment {

    // region UI controls
    private View mCloseBtn;
    private View mSwapCameraBtn;
    private View mFlashLightBtn;
    private TextView mHintView;
    // endregion

    // region Constructors
    public FaceDefaultUiFragment() {

    }
    // endregion

    @Override
    protected View getCloseButton(View v) {
        // This getter runs twice per view creation, from FaceUiFragment.onCreateView and from
        // BaseUiFragment.initUI. The field keeps the latest lookup.
        mCloseBtn = v.findViewById(R.id.exitBtn);
        return mCloseBtn;
    }

    @Override
    protected View getFlashLightButton(View v) {
        mFlashLightBtn = v.findViewById(R.id.lightBtn);
        return mFlashLightBtn;
    }

    @Override
    protected TextView getNotificationView(View v) {
        mHintView = v.findViewById(R.id.notificationTv);
        return mHintView;
    }

    @Override
    protected int getResourceLayoutId() {
        return R.layout.facesdk_fragment_default_ui;
    }

    @Override
    protected View getSwapCameraButton(View v) {
        mSwapCameraBtn = v.findViewById(R.id.swapCameraBtn);
        return mSwapCameraBtn;
    }

    // region overridden listeners

    @Override
    public void onFaceAreaViewPositionUpdated(RectF faceAreaPosition) {
    }

    @Override
    public void onLightButtonClicked(boolean isOn) {
        // The base forwards isOn to the listener, or only logs when none is attached. The icon is
        // then updated in either case.
        super.onLightButtonClicked(isOn);
        updateFlashLightButton(isOn);
    }

    @Override
    public void onScreenLightChanged(boolean flashLight) {
        // Worked example: flashLight true gives Color.BLACK on all three buttons, the dark
        // notification background and the light_on text colour. false gives white buttons, the
        // white background and the light_off colour.
        int buttonsColor = getButtonsColor(flashLight);
        updateCloseButtonFilterColor(buttonsColor);
        updateCameraSwapButtonFilterColor(buttonsColor);
        updateFlashLightButtonFilterColor(buttonsColor);
        updateNotificationTextViewColors(flashLight);
    }
    // endregion

    // region update dynamic content

    protected void updateCameraSwapButtonFilterColor(int color) {
        if (mSwapCameraBtn == null) return;

        // Only an ImageButton is tinted. Any other view type keeps its colours. SRC_ATOP recolours
        // the drawn pixels while keeping their transparency.
        if ( mSwapCameraBtn instanceof ImageButton )
            ( (ImageButton) mSwapCameraBtn ).setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
    }

    protected void updateCloseButtonFilterColor(int color) {
        if (mCloseBtn == null) return;

        if ( mCloseBtn instanceof ImageButton )
            ( (ImageButton) mCloseBtn ).setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
    }

    protected void updateFlashLightButton(boolean isOn) {
        if (mFlashLightBtn == null) return;
        // The drawable is loaded through the context. When the fragment has no context, the icon
        // stays as it was.
        if ( mFlashLightBtn instanceof ImageButton && getContext() != null )
            ( (ImageButton) mFlashLightBtn ).setImageDrawable(
                    ContextCompat.getDrawable(getContext(), isOn ? com.ralnevio.common.R.drawable.reg_flash_on : com.ralnevio.common.R.drawable.reg_flash_off));
    }

    protected void updateFlashLightButtonFilterColor(int color) {
        if (mFlashLightBtn == null) return;

        if ( mFlashLightBtn instanceof ImageButton )
            ( (ImageButton) mFlashLightBtn ).setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
    }

    protected void updateNotificationTextViewBackground(Drawable drawable) {
        // The null check covers layouts without a notification view.
        if (mHintView == null) return;
        mHintView.setBackground(drawable);
    }

    protected void updateNotificationTextViewColors(boolean flashLight) {
        Context context = getContext();
        // Without a context both colors stay as they are; getResources needs the fragment to be
        // attached.
        if (context != null) {
            updateNotificationTextViewBackground(getNotificationBackgroundDrawable(context, flashLight));
            updateNotificationTextViewTextColor(getNotificationTextColor(flashLight));
        }
    }

    protected void updateNotificationTextViewTextColor(int color) {
        if (mHintView == null) return;
        mHintView.setTextColor(color);
    }
    // endregion

    // region resources
    protected int getButtonsColor(boolean useFlashLight) {
        // Black is used when the screen light is on and white otherwise.
        return useFlashLight ? Color.BLACK : Color.WHITE;
    }

    protected Drawable getNotificationBackgroundDrawable(Context context, boolean forLight) {
        // forLight true picks the dark background, false picks the white one.
        return ContextCompat.getDrawable(context,
                forLight ? R.drawable.facesdk_notification_view_background_dark : R.drawable.facesdk_notification_view_background_white);
    }

    protected int getNotificationTextColor(boolean forLight) {
        // getResources needs the fragment attached, which updateNotificationTextViewColors checks
        // before calling this. The result is a packed colour int passed straight to setTextColor.
        return getResources().getColor(forLight ?
                R.color.facesdk_notification_view_text_color_light_on :
                R.color.facesdk_notification_view_text_color_light_off);
    }

    // endregion
}
