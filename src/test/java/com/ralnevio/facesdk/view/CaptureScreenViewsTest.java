/*
 * Drives the liveness capture screen under Robolectric with synthetic NV21 faces. It checks,
 * mostly through the views' private fields, how the overlay, the notification text and the
 * direction model answer each feedback step. Each test gets its own LivenessHost, starts the
 * activity with a configuration, presses start and then feeds frames one at a time. Animations and
 * posted work only move on when idleFor advances the main looper's clock. The first test follows
 * one attempt from the first hint to the Near stage and a retry; the second renders the window in
 * native graphics mode and reads its pixels.
 */
package com.ralnevio.facesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.ralnevio.facesdk.LivenessCaptureActivity;
import com.ralnevio.facesdk.LivenessHost;
import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.TestFrames;
import com.ralnevio.facesdk.animation.AnimationSurfaceView;
import com.ralnevio.facesdk.api.FeedbackMessage;
import com.ralnevio.facesdk.api.ObjModelLoader;
import com.ralnevio.facesdk.api.SectorViewBase;
import com.ralnevio.facesdk.configuration.LivenessConfiguration;
import com.ralnevio.facesdk.fragment.FaceUiFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The overlay, the notification text and the direction model as the core stand-in's feedback
 * drives them through the capture screen (640x480 frames: an upright 480x640 picture).
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenViewsTest {
    /** A view's state as it keeps it. */
    private static Object field(Object view, String name) {
        // Reads a private field by name through reflection, so renaming a field in the views
        // breaks these tests only when they run, not when they compile. Primitive fields come back
        // boxed, hence the casts at the call sites.
        return ReflectionHelpers.getField(view, name);
    }

    private LivenessHost host;

    @Before
    public void setUp() throws IOException {
        // A new host for every test, so no attempt state carries over from one test to the next.
        host = new LivenessHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static byte[] face(float cx, float cy, float rx, float ry) {
        // The frame is 640 wide and 480 high as the camera delivers it, while cx, cy, rx and ry
        // are in the upright 480x640 picture, where 240, 320 is the centre.
        return TestFrames.nv21Face(640, 480, cx, cy, rx, ry);
    }

    private static void idleFor(long ms) {
        // Runs the main looper's tasks and animation frames that fall due within that many
        // milliseconds of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void attemptDrivenByCoreFeedback() {
        // The help-text animation is switched on so that the animation on the first hint can be
        // checked below.
        LivenessCaptureActivity activity = host.start(new LivenessConfiguration.Builder().setShowHelpTextAnimation(true).build(), true);
        FaceAreaView area = activity.findViewById(R.id.faceOverlayLayout);
        AnimationSurfaceView model = activity.findViewById(R.id.glSurface);
        NotificationTextView text = activity.findViewById(R.id.notificationTv);
        host.pressStart();

        // the session's Normal oval, the target band and one band a sector (8)
        RectF normal = new RectF(area.getOvalRectF());
        SectorViewBase target = (SectorViewBase) area.getChildAt(0);
        // One target view plus one band for each of the 8 sectors that CoreBridge announces, so 9
        // children; band n is child 1 + n.
        assertEquals(9, area.getChildCount());
        // CoreBridge starts every attempt with target sector 0, the top of the oval.
        assertEquals(0, (int) field(target, "sectorNumber"));
        assertEquals(activity.getString(R.string.hint_fit2), text.getText().toString());
        assertNotNull(text.getAnimation());

        // a small face: "move closer" in the error colour (its outline animation runs and ends)
        host.feed(face(240, 320, 60, 80));
        // In a 480-wide portrait frame the Normal oval's semi-axes are 144 and 192. This face's
        // size is (60/144 + 80/192) / 2 ≈ 0.42, below 0.8, which gives MoveCloser.
        assertEquals(activity.getString(R.string.hint_moveCloser), text.getText().toString());
        assertEquals(activity.getColor(R.color.facesdk_notification_error), text.getBackgroundTintList().getDefaultColor());

        // a face aside (sector 2): the target moves opposite (6), then the arrow: the cue and the
        // model turned to sector 6's middle, 0 degrees
        byte[] aside = face(345, 320, 100, 133);
        // The face's centre lies (345 − 240) / 144 ≈ 0.73 of the semi-axis to the right, past 0.5.
        // atan2 gives 90°, which is sector 2, and the arrow's target becomes (2 + 4) % 8 = 6.
        host.feed(aside);
        assertEquals(6, (int) field(target, "sectorNumber"));
        host.feed(aside);
        assertEquals(activity.getString(R.string.hint_turnHead), text.getText().toString());
        assertTrue((boolean) field(area, "directionHint"));
        assertTrue((boolean) field(model, "shown"));
        assertEquals(0f, (float) field(model, "targetAngle"), 0.01f);
        // 700 ms lets the model's turn reach its target angle.
        idleFor(700);
        assertEquals(0f, (float) field(model, "angle"), 0.01f);
        assertEquals(66, ((ObjModelLoader) field(model, "model")).positions.length / 3);

        // held still in the oval: the cue in the help style, the direction gone, the target's band
        // the current one
        host.feed(host.faceFrame());
        host.feed(host.faceFrame());
        assertTrue((boolean) field(area, "holdStill"));
        assertFalse((boolean) field(area, "directionHint"));
        assertFalse((boolean) field(model, "shown"));
        // The help style leaves no background tint, unlike the error colour set for MoveCloser.
        assertNull(text.getBackgroundTintList());
        // Gives the bands' alpha changes time to run before the alphas are read.
        idleFor(600);
        // A centred face (offset at most 0.15) leaves step at the target sector 6, so band 6 is
        // the current one while band 2, where the face stood, stays empty.
        assertEquals(1f, area.getChildAt(1 + 6).getAlpha(), 0f);
        assertEquals(0f, area.getChildAt(1 + 2).getAlpha(), 0f);
        // its thickness is its progress of the sector width
        View band = area.getChildAt(1 + 6);
        assertTrue((float) field(band, "progress") > 0);
        // The band's thickness is the gap between the tops of its inner and outer rects, allowed
        // half a pixel of rounding.
        assertEquals((float) field(band, "progress") * (float) field(band, "sectorWidth"),
                ((RectF) field(band, "innerRect")).top - ((RectF) field(band, "outerRect")).top, 0.5f);

        // the Near stage: the outer oval, the text cleared
        host.feedUntil("the Near oval", host.faceFrame(), () -> area.getOvalRectF().width() > normal.width());
        // The outer semi-axis is 480 * 2 / 5 = 192 against the inner 480 * 3 / 10 = 144, so the
        // ratio is 192 / 144 = 4/3.
        assertEquals(4 / 3f, area.getOvalRectF().width() / normal.width(), 0.02f);
        assertEquals(View.GONE, text.getVisibility());
        assertNull(text.getAnimation());
        assertFalse((boolean) field(area, "holdStill"));

        // the approach hint runs for the approach messages with a face and an oval, from where the
        // mirrored preview shows the face (right in the frame, left on the screen), and its
        // listener hears the end
        boolean[] ended = new boolean[1];
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        };
        // Without a face rect there is no hint, and HoldStill is not an approach message, so it
        // gets none either.
        assertFalse(area.showHintAnimation(null, FeedbackMessage.eFL_Message_MoveCloser, listener));
        assertFalse(area.showHintAnimation(new RectF(200, 280, 280, 380), FeedbackMessage.eFL_Message_HoldStill, listener));
        assertTrue(area.showHintAnimation(new RectF(300, 280, 380, 380), FeedbackMessage.eFL_Message_MoveAway, listener));
        // The face's centre x of 340 mirrors to 480 − 340 = 140, and the oval's centre stands for
        // the frame's centre at 240. The hint is therefore expected at 140/240 of the oval's
        // centre x.
        assertEquals(area.getOvalRectF().centerX() * 140 / 240, ((RectF) field(area, "hintRect")).centerX(), 1f);
        assertFalse(ended[0]);
        // The hint's animation has ended within 1100 ms, which is when the listener is called.
        idleFor(1100);
        assertTrue(ended[0]);

        // a new attempt: the Normal oval again and the bands emptied
        activity.onRetryClicked();
        // Compared with the copy taken before the first frame, so the retry must restore exactly
        // the Normal oval.
        assertEquals(normal, area.getOvalRectF());
        assertEquals(0f, area.getChildAt(1 + 6).getAlpha(), 0f);
    }

    private static int luma(int color) {
        // Integer luma with the weights in thousandths: white gives 255, and pure red gives 255 *
        // 299 / 1000 = 76.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureScreenDrawn() throws IOException {
        LivenessCaptureActivity activity = host.start(new LivenessConfiguration.Builder().build(), true);
        host.pressStart();
        // the screen light off (the front camera turns it on), so the overlay is the dark one
        ((FaceUiFragment) activity.getSupportFragmentManager().findFragmentByTag("uiTag")).onLightButtonClicked(false);
        // Three hold-still frames give progress 3 of 5, short of the 5 that would move the attempt
        // to the Near stage.
        for (int i = 0; i < 3; i++)
            host.feed(host.faceFrame());
        idleFor(700);

        // the camera's TextureView draws nothing in software and leaves its area clear: a white
        // picture stands in for the camera's
        View root = activity.getWindow().getDecorView();
        Bitmap layers = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole window into a transparent bitmap. Drawing that over white makes every
        // pixel the window leaves clear read as white.
        root.draw(new Canvas(layers));
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(layers, 0, 0, null);
        // The file is only written out; the checks below read the bitmap itself.
        try (FileOutputStream out = new FileOutputStream("/tmp/facesdk-capture-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        FaceAreaView area = activity.findViewById(R.id.faceOverlayLayout);
        int[] at = new int[2];
        area.getLocationInWindow(at);
        RectF oval = area.getOvalRectF();
        // The oval's coordinates are relative to the area view. Adding the view's window offset
        // gives bitmap coordinates, because the bitmap covers the window from its top-left corner.
        int cx = at[0] + (int) oval.centerX();
        int cy = at[1] + (int) oval.centerY();
        int top = at[1] + (int) oval.top;
        // the oval cut out of the dim overlay
        assertTrue(luma(screen.getPixel(cx, cy)) > luma(screen.getPixel(at[0] + 4, cy)) + 50);
        // at the top (sector 0, the target): the current band at 3 of 5 steps, the target band past it
        assertEquals(activity.getColor(R.color.facesdk_sector_view_current_sector_fill_active), screen.getPixel(cx, top - 4));
        // The colours must match exactly, so any blending or alpha on the bands at these two
        // points fails the check.
        assertEquals(activity.getColor(R.color.facesdk_sector_view_target_sector_fill), screen.getPixel(cx, top - 10));

        // the hint: dark letters on its light background
        NotificationTextView text = activity.findViewById(R.id.notificationTv);
        // With the light off and three hold-still frames fed, the text shows the stay-still hint.
        assertEquals(activity.getString(R.string.hint_stayStill), text.getText().toString());
        text.getLocationInWindow(at);
        int letters = 0;
        // Counts pixels darker than luma 80 within the text view's bounds; more than 20 shows that
        // dark letters were drawn on the light background.
        for (int y = at[1]; y < at[1] + text.getHeight(); y++)
            for (int x = at[0]; x < at[0] + text.getWidth(); x++)
                if (luma(screen.getPixel(x, y)) < 80)
                    letters++;
        assertTrue(letters > 20);

        // no action bar: the content starts at the top of the window
        assertNull(activity.getActionBar());
        activity.findViewById(android.R.id.content).getLocationInWindow(at);
        assertEquals(0, at[1]);
    }
}
