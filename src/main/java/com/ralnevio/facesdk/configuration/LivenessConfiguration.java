/*
 * Builds a fixed liveness setup on top of the camera settings and moves it across a Parcel.
 * Callers set values on Builder and call build(), which copies the builder fields into the
 * constructor, with camera switching and torch fixed off. writeToParcel appends attempts, location
 * flag, processing fragment class, recording flag, session id and skip steps after the camera
 * fields. CREATOR reads the same sequence back through the Builder setters and ends with
 * readSkipSteps for the step ordinals.
 */
package com.ralnevio.facesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevio.facesdk.enums.LivenessSkipStep;
import com.ralnevio.facesdk.fragment.BaseFaceLivenessProcessingFragment;
import com.ralnevio.facesdk.fragment.FaceUiFragment;

/**
 * Configuration to modify Liveness viewcontroller behaviour.
 */
public final class LivenessConfiguration extends CameraConfiguration {

    /**
     * The read order mirrors CameraConfiguration.writeToParcel followed by this class's
     * writeToParcel, so reordering either side shifts every later field. Values pass through the
     * Builder setters, so their rules apply again: a stored attempts count of 0 is ignored by
     * setAttemptsCount and the builder default of 0 remains.
     */
    public static final Parcelable.Creator<LivenessConfiguration> CREATOR = new Parcelable.Creator<LivenessConfiguration>() {
        public LivenessConfiguration createFromParcel(Parcel source) {
            // camera id, camera switch and torch flags are read but not restored
            source.readInt();
            // Both reads are still needed to move the Parcel past these two strings. Their results
            // are thrown away because the constructor forces both flags to false, and the camera
            // id stays at the builder default of -1.
            Boolean.parseBoolean(source.readString());
            Boolean.parseBoolean(source.readString());
            // The count argument is read before readSkipSteps runs, because Java evaluates
            // arguments left to right. It is the length written just before the int array.
            return Builder.readSkipSteps(new Builder()
                    .setCloseButtonEnabled(Boolean.parseBoolean(source.readString()))
                    .setCopyright(Boolean.parseBoolean(source.readString()))
                    .setShowHelpTextAnimation(source.readInt() == 1)
                    .registerUiFragmentClass((Class<? extends FaceUiFragment>) source.readSerializable())
                    .setAttemptsCount(source.readInt())
                    .setLocationTrackingEnabled(Boolean.parseBoolean(source.readString()))
                    .registerProcessingFragment((Class<? extends BaseFaceLivenessProcessingFragment>) source.readSerializable())
                    .setRecordingProcess(Boolean.parseBoolean(source.readString()))
                    .setSessionId(source.readString()), source.readInt(), source).build();
        }

        public LivenessConfiguration[] newArray(int size) {
            return new LivenessConfiguration[size];
        }
    };
    private final int attemptsCount;
    private final boolean locationTrackingEnabled;
    private final boolean recordingProcess;
    private final LivenessSkipStep[] skipSteps;
    private final Class<? extends BaseFaceLivenessProcessingFragment> processingFragment;
    private final String sessionId;

    protected LivenessConfiguration(Builder builder) {
        // Camera switch and torch are passed as false, so a liveness configuration always reports
        // both disabled; the builder has no fields for them.
        super(builder.cameraId,
                false,
                builder.showHelpTextAnimation,
                builder.registeredUiFragmentClass,
                false,
                builder.closeButtonEnabled,
                builder.copyright
        );
        this.attemptsCount = builder.attemptsCount;
        this.locationTrackingEnabled = builder.locationTrackingEnabled;
        this.processingFragment = builder.processingFragment;
        this.recordingProcess = builder.recordingProcess;
        this.sessionId = builder.sessionId;
        // Stores the builder's array itself. It is null if setSkipStep was given null, and
        // writeToParcel treats that as an empty list.
        this.skipSteps = builder.skipSteps;
    }

    /**
     * @return attempts count
     */
    public int getAttemptsCount() {
        return attemptsCount;
    }

    /**
     * @return processing fragment
     */
    public Class<? extends BaseFaceLivenessProcessingFragment> getProcessingFragment() {
        return processingFragment;
    }

    /**
     * @return session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return skip step
     */
    public LivenessSkipStep[] getSkipStep() {
        return skipSteps;
    }

    /**
     * @return true if location tracking enabled
     */
    public boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    /**
     * @return true if recording is enabled
     */
    public boolean isRecordingProcess() {
        return recordingProcess;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(getAttemptsCount());
        dest.writeString(String.valueOf(isLocationTrackingEnabled()));
        dest.writeSerializable(getProcessingFragment());
        dest.writeString(String.valueOf(isRecordingProcess()));
        dest.writeString(getSessionId());

        // The count is written separately so the reader can size its array before readIntArray,
        // which expects an array of the written length. A null array writes 0 and an empty int
        // array.
        dest.writeInt(getSkipStep() != null ? getSkipStep().length : 0);
        int[] result = new int[0];
        if(skipSteps != null){
            result = new int[skipSteps.length];
            for (int i = 0; i < skipSteps.length; i++) {
                // Steps are stored by enum ordinal, so reordering the LivenessSkipStep constants
                // changes what an existing Parcel decodes to. For example, ordinal 2 means
                // whichever constant is third at read time.
                result[i] = skipSteps[i].ordinal();
            }
        }
        dest.writeIntArray(result);
    }

    /**
     * Liveness configuration builder.
     */
    @SuppressWarnings("unchecked")
    public static class Builder {
        /**
         * No Builder setter assigns this, so every built liveness configuration carries -1 here.
         */
        private int cameraId = -1;
        private boolean closeButtonEnabled = true;
        /**
         * Starts at 0 and changes only through setAttemptsCount with a positive value.
         */
        private int attemptsCount;
        private boolean locationTrackingEnabled = true;
        private boolean copyright = true;
        private boolean showHelpTextAnimation;
        private boolean recordingProcess = true;
        private Class<? extends FaceUiFragment> registeredUiFragmentClass;
        private Class<? extends BaseFaceLivenessProcessingFragment> processingFragment;
        private String sessionId;
        private LivenessSkipStep[] skipSteps = new LivenessSkipStep[0];

        /**
         * Rebuilds the skip steps from the Parcel. The count must equal the length written by
         * writeToParcel, since readIntArray fills an array already sized to it. Each int is mapped
         * back through LivenessSkipStep.values(), so an ordinal outside the current enum throws
         * ArrayIndexOutOfBoundsException. A count of 0 yields an empty array, not null.
         */
        static Builder readSkipSteps(Builder builder, int count, Parcel src) {
            int[] result = new int[count];
            src.readIntArray(result);
            LivenessSkipStep[] skipSteps = new LivenessSkipStep[count];
            for (int i = 0; i < skipSteps.length; i++) {
                skipSteps[i] = LivenessSkipStep.values()[result[i]];
            }
            builder.skipSteps = skipSteps;
            return builder;
        }

        /**
         * Builds LivenessConfiguration by provided parameters.
         *
         * @return LivenessConfiguration object.
         */
        public LivenessConfiguration build() {
            return new LivenessConfiguration(this);
        }

        public Builder registerProcessingFragment(Class<? extends BaseFaceLivenessProcessingFragment> processingFragment) {
            this.processingFragment = processingFragment;
            return this;
        }

        /**
         * Sets the fragment used to implement UI.
         *
         * @return self object.
         */
        public Builder registerUiFragmentClass(Class<? extends FaceUiFragment> registeredUiFragmentClass) {
            this.registeredUiFragmentClass = registeredUiFragmentClass;
            return this;
        }

        /**
         * Sets the number of face capture attempts. Values not above zero are ignored.
         *
         * @return self object.
         */
        public Builder setAttemptsCount(int attempts) {
            // A value that is not positive leaves the previous count, so setAttemptsCount(3)
            // followed by setAttemptsCount(0) keeps 3.
            if (attempts > 0)
                this.attemptsCount = attempts;
            return this;
        }

        public Builder setCloseButtonEnabled(boolean closeButtonEnabled) {
            this.closeButtonEnabled = closeButtonEnabled;
            return this;
        }

        public Builder setCopyright(boolean enabled) {
            this.copyright = enabled;
            return this;
        }

        /**
         * If [true] it ads location info to the liveness process.
         * [true] by default.
         */
        public Builder setLocationTrackingEnabled(boolean locationTrackingEnabled) {
            this.locationTrackingEnabled = locationTrackingEnabled;
            return this;
        }

        /**
         * Setting this flag to [true] enables recording of the process.
         * [true] by default.
         */
        public Builder setRecordingProcess(boolean recordingProcess) {
            this.recordingProcess = recordingProcess;
            return this;
        }

        /**
         * Custom label attached to the liveness session
         *
         * @return self object.
         */
        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        /**
         * Sets ability to show a help animation at the face capture start.
         *
         * @return self object.
         */
        public Builder setShowHelpTextAnimation(boolean showHelpTextAnimation) {
            this.showHelpTextAnimation = showHelpTextAnimation;
            return this;
        }

        /**
         * Sets the liveness steps to skip.
         *
         * @return self object.
         */
        public Builder setSkipStep(LivenessSkipStep... skipSteps) {
            // Keeps the caller's varargs array as given, and calling with no arguments stores an
            // empty array.
            this.skipSteps = skipSteps;
            return this;
        }

    }
}
