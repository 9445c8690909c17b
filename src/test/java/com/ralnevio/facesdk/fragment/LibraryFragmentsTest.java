/*
 * Checks the library's UI fragments inside hosts built with Robolectric. Host is a
 * FragmentActivity with one frame container that implements both listener interfaces and logs each
 * callback to calls, so a click on a fragment's button shows up as a string. show adds fragments
 * with commitNow, so their views exist as soon as it returns. The tests click buttons and call the
 * fragments' display methods, then read view visibility and text back.
 */
package com.ralnevio.facesdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.api.LivenessProcessingFragment;
import com.ralnevio.facesdk.api.ProcessingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentsTest {

    /** A plain host that records what the fragments report. */
    public static class Host extends FragmentActivity implements FaceUiFragment.FaceUiListener, BaseFaceLivenessProcessingFragment.LivenessUiListener {
        /**
         * Callback names in order of arrival; the tests compare the whole list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The torch state that isFlashLightOn returns; onLightClicked stores each reported value
         * here.
         */
        boolean light;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // android.R.id.content + 1 gives the container an id distinct from the system content
            // frame, and show adds fragments to it.
            root.setId(android.R.id.content + 1);
            setContentView(root);
        }

        <F extends Fragment> F show(F fragment) {
            // commitNow runs the transaction at once, so requireView works on the returned
            // fragment straight away.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content + 1, fragment).commitNow();
            return fragment;
        }

        @Override public void onCameraSwapClicked() { calls.add("swap"); }
        @Override public boolean isFlashLightOn() { return light; }
        @Override public void onLightClicked(boolean on) { light = on; calls.add("light " + on); }
        @Override public void onCloseClicked() { calls.add("close"); }
        @Override public void onRetryClicked() { calls.add("retry"); }
        @Override public void onCancelClicked() { calls.add("cancel"); }
    }

    @Test
    public void defaultUiFragmentReportsItsButtonsAndShowsHints() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FaceDefaultUiFragment ui = host.show(new FaceDefaultUiFragment());
        View v = ui.requireView();
        v.findViewById(R.id.exitBtn).performClick();
        v.findViewById(R.id.swapCameraBtn).performClick();
        // The two light clicks are expected to report true, then false; Host stores each value in
        // light, which isFlashLightOn returns.
        v.findViewById(R.id.lightBtn).performClick();
        v.findViewById(R.id.lightBtn).performClick();
        assertEquals(List.of("close", "swap", "light true", "light false"), host.calls);

        TextView hint = v.findViewById(R.id.notificationTv);
        ui.setNotificationStatusText("Hold still");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Hold still", hint.getText().toString());
        // Clearing the hint hides it with GONE, not INVISIBLE.
        ui.clearNotificationStatus();
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void uiFragmentWithoutListenerOrActivityTakesLightChanges() {
        // A plain FragmentActivity implements neither listener, so the light click here has no
        // Host to report to; the test only requires it to run without throwing.
        FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FaceDefaultUiFragment ui = new FaceDefaultUiFragment();
        plain.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ui).commitNow();
        ui.requireView().findViewById(R.id.lightBtn).performClick();
        // This second fragment is never added to any activity.
        new FaceDefaultUiFragment().onScreenLightChanged(true);
        assertTrue(ui.isAdded());
    }

    @Test
    public void livenessProcessingFragmentSwitchesLayoutsAndReportsRetryAndCancel() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LivenessProcessingFragment processing = host.show(new LivenessProcessingFragment());
        View v = processing.requireView();

        // showProcessing shows the spinner layout and hides the result layout with INVISIBLE.
        processing.showProcessing();
        assertEquals(View.VISIBLE, v.findViewById(R.id.processingLayout).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.resultLayout).getVisibility());

        // With one retry reason, the lighting line stays hidden and textViewExpression shows that
        // reason.
        processing.showResults(new int[]{R.string.livenessRetry_text_environment});
        assertEquals(View.VISIBLE, v.findViewById(R.id.resultLayout).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.textViewLighting).getVisibility());
        assertEquals(host.getString(R.string.livenessRetry_text_environment),
                ((TextView) v.findViewById(R.id.textViewExpression)).getText().toString());

        // With two reasons, the lighting line appears and textViewExpression shows the second
        // reason.
        processing.showResults(new int[]{R.string.livenessRetry_text_environment, R.string.livenessRetry_text_subject});
        assertEquals(View.VISIBLE, v.findViewById(R.id.textViewLighting).getVisibility());
        assertEquals(host.getString(R.string.livenessRetry_text_subject),
                ((TextView) v.findViewById(R.id.textViewExpression)).getText().toString());

        v.findViewById(R.id.retryBtn).performClick();
        v.findViewById(R.id.cancelBtn).performClick();
        // The exit button reports close through the same Host method the UI fragment's exit button
        // uses.
        v.findViewById(R.id.exitBtn).performClick();
        assertEquals(List.of("retry", "cancel", "close"), host.calls);

        processing.showVerified();
        assertEquals(View.VISIBLE, v.findViewById(R.id.verifiedLayout).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.resultLayout).getVisibility());
    }

    @Test
    public void processingFragmentTintsItsSpinner() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ProcessingFragment processing = host.show(new ProcessingFragment());
        ProgressBar bar = processing.requireView().findViewById(R.id.progressBar);
        assertNotNull(bar);
        // getCurrent() reaches the drawable actually shown inside the indeterminate drawable, and
        // its colour filter must be a PorterDuffColorFilter for the test to pass.
        assertTrue(bar.getIndeterminateDrawable().getCurrent().getColorFilter() instanceof PorterDuffColorFilter);
    }
}
