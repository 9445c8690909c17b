package com.ralnevio.facesdk.configuration;

import android.os.Parcel;

import com.ralnevio.facesdk.fragment.FaceUiFragment;

/**
 * Base class for camera configurations
 */
public abstract class CameraConfiguration extends BaseConfiguration {
    /**
     * Id of the camera to use.
     */
    private final int cameraId;
    private final boolean cameraSwitchEnabled;
    private final boolean torchButtonEnabled;
    private final boolean closeButtonEnabled;
    private final boolean showHelpTextAnimation;
    private final Class<? extends FaceUiFragment> registeredUiFragmentClass;
    private final boolean copyright;

    /**
     * Stores each argument unchanged. The parameter order differs from the field order: the help
     * animation flag and UI fragment class come before the torch and close flags. Subclasses
     * calling this positionally must follow this signature.
     */
    protected CameraConfiguration(int cameraId,
                                  boolean cameraSwitchEnabled,
                                  boolean showHelpTextAnimation,
                                  Class<? extends FaceUiFragment> registeredUiFragmentClass,
                                  boolean torchButtonEnabled,
                                  boolean closeButtonEnabled,
                                  boolean copyright) {
        super();
        this.cameraId = cameraId;
        this.cameraSwitchEnabled = cameraSwitchEnabled;
        this.torchButtonEnabled = torchButtonEnabled;
        this.closeButtonEnabled = closeButtonEnabled;
        this.showHelpTextAnimation = showHelpTextAnimation;
        this.registeredUiFragmentClass = registeredUiFragmentClass;
        this.copyright = copyright;
    }

    public int getCameraId() {
        return cameraId;
    }

    public Class<? extends FaceUiFragment> getRegisteredUiFragmentClass() {
        return registeredUiFragmentClass;
    }

    public boolean hasCopyright() {
        return copyright;
    }

    public boolean isCameraSwitchEnabled() {
        return cameraSwitchEnabled;
    }

    public boolean isCloseButtonEnabled() {
        return closeButtonEnabled;
    }

    public boolean isShowHelpTextAnimation() {
        return showHelpTextAnimation;
    }

    public boolean isTorchButtonEnabled() {
        return torchButtonEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(getCameraId());
        // Booleans go out as the strings "true" or "false", and readers decode them with
        // Boolean.parseBoolean, which turns any other text into false.
        dest.writeString(String.valueOf(isCameraSwitchEnabled()));
        dest.writeString(String.valueOf(isTorchButtonEnabled()));
        dest.writeString(String.valueOf(isCloseButtonEnabled()));
        dest.writeString(String.valueOf(copyright));
        dest.writeInt(isShowHelpTextAnimation() ? 1 : 0);
        dest.writeSerializable(getRegisteredUiFragmentClass());
    }
}
