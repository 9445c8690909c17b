/*
 * Checks that LivenessConfiguration and FaceCaptureConfiguration keep every builder setting after
 * being put in an Intent, marshalled to a Parcel and read back, as happens when one screen hands
 * its configuration to the next. Each test sends one fully set configuration, then one left mostly
 * at defaults, and checks the values the builder fills in.
 */
package com.ralnevio.facesdk.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevio.facesdk.api.LivenessProcessingFragment;
import com.ralnevio.facesdk.enums.LivenessSkipStep;
import com.ralnevio.facesdk.fragment.FaceDefaultUiFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationParcelTest {

    /** The configuration as the next screen reads it: put in an Intent, marshalled, read back. */
    private static <T extends Parcelable> T throughIntent(T config) {
        Intent intent = new Intent().putExtra("configuration", config);
        Parcel parcel = Parcel.obtain();
        // Writing the whole Intent, not just the Parcelable, also exercises the marshalling of the
        // extras Bundle.
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is reset to 0 before reading.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        // Returned to the pool only after createFromParcel has read from it.
        parcel.recycle();
        // Extras are unparcelled on first access and need a loader that can find the configuration
        // class, which this supplies.
        read.setExtrasClassLoader(config.getClass().getClassLoader());
        return read.getParcelableExtra("configuration");
    }

    @Test
    public void livenessConfigurationSurvivesIntent() {
        LivenessConfiguration sent = new LivenessConfiguration.Builder()
                .setCloseButtonEnabled(false).setCopyright(false).setShowHelpTextAnimation(true)
                .registerUiFragmentClass(FaceDefaultUiFragment.class).setAttemptsCount(3)
                .setLocationTrackingEnabled(false).registerProcessingFragment(LivenessProcessingFragment.class)
                .setRecordingProcess(false).setSessionId("session-1")
                .setSkipStep(LivenessSkipStep.DONE_STEP, LivenessSkipStep.START_STEP).build();
        LivenessConfiguration read = throughIntent(sent);
        // No camera id was set, and -1 is what comes back.
        assertEquals(-1, read.getCameraId());
        assertEquals(false, read.isCloseButtonEnabled());
        assertEquals(false, read.hasCopyright());
        assertEquals(true, read.isShowHelpTextAnimation());
        assertEquals(FaceDefaultUiFragment.class, read.getRegisteredUiFragmentClass());
        assertEquals(3, read.getAttemptsCount());
        assertEquals(false, read.isLocationTrackingEnabled());
        assertEquals(LivenessProcessingFragment.class, read.getProcessingFragment());
        assertEquals(false, read.isRecordingProcess());
        assertEquals("session-1", read.getSessionId());
        // The skip steps come back in the order they were given.
        assertArrayEquals(new LivenessSkipStep[]{LivenessSkipStep.DONE_STEP, LivenessSkipStep.START_STEP}, read.getSkipStep());

        // A null skip-step array comes back as an empty array, not null, as checked at the end of
        // this test.
        LivenessConfiguration defaults = throughIntent(new LivenessConfiguration.Builder().setSkipStep((LivenessSkipStep[]) null).build());
        assertEquals(true, defaults.isCloseButtonEnabled());
        assertEquals(true, defaults.isLocationTrackingEnabled());
        assertEquals(0, defaults.getAttemptsCount());
        assertNull(defaults.getSessionId());
        assertEquals(0, defaults.getSkipStep().length);
    }

    @Test
    public void faceCaptureConfigurationSurvivesIntent() {
        FaceCaptureConfiguration read = throughIntent(new FaceCaptureConfiguration.Builder()
                .setCameraId(1).setCameraSwitchEnabled(true).setTorchButtonEnabled(false)
                .setCloseButtonEnabled(false).setCopyright(false).setShowHelpTextAnimation(true)
                .registerUiFragmentClass(FaceDefaultUiFragment.class).setTimeout(20).build());
        assertEquals(1, read.getCameraId());
        assertEquals(true, read.isCameraSwitchEnabled());
        assertEquals(false, read.isTorchButtonEnabled());
        assertEquals(false, read.isCloseButtonEnabled());
        assertEquals(false, read.hasCopyright());
        assertEquals(true, read.isShowHelpTextAnimation());
        assertEquals(FaceDefaultUiFragment.class, read.getRegisteredUiFragmentClass());
        // getTimeout returns a boxed Integer, so the value is compared as Integer 20.
        assertEquals(Integer.valueOf(20), read.getTimeout());

        FaceCaptureConfiguration unlimited = throughIntent(new FaceCaptureConfiguration.Builder().setTimeout(0).build());
        // A timeout of 0 reads back as null, while the torch button defaults to on and no UI
        // fragment class is registered.
        assertNull(unlimited.getTimeout());
        assertEquals(true, unlimited.isTorchButtonEnabled());
        assertNull(unlimited.getRegisteredUiFragmentClass());
    }
}
