package com.ralnevio.facesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevio.facesdk.fragment.FaceUiFragment;

/**
 * Configuration to modify Face Capture viewcontroller behaviour.
 */
public final class FaceCaptureConfiguration extends CameraConfiguration {

    public static final Parcelable.Creator<FaceCaptureConfiguration> CREATOR = new Parcelable.Creator<FaceCaptureConfiguration>() {
        public FaceCaptureConfiguration createFromParcel(Parcel source) {
            // Reads follow the CameraConfiguration write order, then the timeout. A stored -1
            // passes through setTimeout and becomes null again, so an unlimited timeout stays
            // unlimited after unparcelling.
            return new Builder()
                    .setCameraId(source.readInt())
                    .setCameraSwitchEnabled(Boolean.parseBoolean(source.readString()))
                    .setTorchButtonEnabled(Boolean.parseBoolean(source.readString()))
                    .setCloseButtonEnabled(Boolean.parseBoolean(source.readString()))
                    .setCopyright(Boolean.parseBoolean(source.readString()))
                    .setShowHelpTextAnimation(source.readInt() == 1)
                    .registerUiFragmentClass((Class<? extends FaceUiFragment>) source.readSerializable())
                    .setTimeout(source.readInt())
                    .build();
        }

        public FaceCaptureConfiguration[] newArray(int size) {
            return new FaceCaptureConfiguration[size];
        }
    };
    private final Integer timeout;

    protected FaceCaptureConfiguration(Builder builder) {
        super(builder.cameraId,
                builder.cameraSwitchEnabled,
                builder.showHelpTextAnimation,
                builder.registeredUiFragmentClass,
                builder.torchButtonEnabled,
                builder.closeButtonEnabled,
                builder.copyright
        );
        // Any value not above zero collapses to null, meaning unlimited; for example setTimeout(0)
        // and setTimeout(-5) both give getTimeout() == null.
        this.timeout = builder.timeout > 0 ? builder.timeout : null;
    }

    /**
     * @return null if is unlimited
     */
    public Integer getTimeout() {
        return timeout;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Null goes out as -1, which the CREATOR's setTimeout turns back into null.
        dest.writeInt(timeout != null ? timeout : -1);
    }

    /**
     * Face Capture configuration builder.
     */
    @SuppressWarnings("unchecked")
    public static class Builder {
        private int cameraId = -1;
        private boolean cameraSwitchEnabled;
        private boolean torchButtonEnabled = true;
        private boolean closeButtonEnabled = true;
        private boolean copyright = true;
        private int timeout = -1;
        private boolean showHelpTextAnimation;
        private Class<? extends FaceUiFragment> registeredUiFragmentClass;

        /**
         * Builds FaceCaptureConfiguration by provided parameters.
         *
         * @return FaceCaptureConfiguration object.
         */
        public FaceCaptureConfiguration build() {
            return new FaceCaptureConfiguration(self());
        }

        /**
         * Sets the fragment used to implement UI.
         *
         * @return self object.
         */
        public Builder registerUiFragmentClass(Class<? extends FaceUiFragment> registeredUiFragmentClass) {
            this.registeredUiFragmentClass = registeredUiFragmentClass;
            return self();
        }

        /**
         * Every setter returns through self(). build() hands it to the constructor, which copies
         * the values, so later setter calls do not change an already built configuration.
         */
        public Builder self() {
            return this;
        }

        /**
         * Sets the id of the camera to use.
         *
         * @return self object.
         */
        public Builder setCameraId(int cameraId) {
            this.cameraId = cameraId;
            return self();
        }

        /**
         * Sets the ability to switch between cameras using a corresponding button.
         *
         * @return self object.
         */
        public Builder setCameraSwitchEnabled(boolean enabled) {
            this.cameraSwitchEnabled = enabled;
            return self();
        }

        public Builder setCloseButtonEnabled(boolean closeButtonEnabled) {
            this.closeButtonEnabled = closeButtonEnabled;
            return self();
        }

        public Builder setCopyright(boolean copyright) {
            this.copyright = copyright;
            return self();
        }

        /**
         * Sets ability to show a help animation at the face capture start.
         *
         * @return self object.
         */
        public Builder setShowHelpTextAnimation(boolean showHelpTextAnimation) {
            this.showHelpTextAnimation = showHelpTextAnimation;
            return self();
        }

        /**
         * Sets face capture timeout period; values not above zero mean no timeout.
         *
         * @return self object.
         */
        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return self();
        }

        /**
         * Sets the presence of a torch button.
         *
         * @return self object.
         */
        public Builder setTorchButtonEnabled(boolean enabled) {
            this.torchButtonEnabled = enabled;
            return self();
        }
    }
}
