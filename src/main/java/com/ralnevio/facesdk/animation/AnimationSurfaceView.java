/*
 * Draws a turning cue on a transparent SurfaceView: a triangle-mesh head from ObjModelLoader is
 * tilted toward a screen direction and painted far to near. showDirection animates the direction
 * angle with a ValueAnimator and redraws on each update, while hideDirection clears the surface.
 * Every draw needs surfaceReady from the surface callbacks, and surfaceChanged paints the current
 * state once the surface has its size.
 */
package com.ralnevio.facesdk.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralnevio.facesdk.api.ObjModelLoader;
import com.ralnevio.facesdk.view.FaceAreaView;

import java.util.Arrays;

/**
 * Shows the direction to turn to: the head model from the assets, tilted toward the middle of a
 * sector of the ring and drawn as shaded triangles on the surface.
 */
public class AnimationSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    static final String MODEL_PATH = "facesdk_head.obj";
    /**
     * How far the model's front leans toward the direction, in degrees.
     */
    private static final float TILT = 30f;
    /**
     * Each turn lasts 600 ms, whatever its sweep.
     */
    private static final long TURN_DURATION = 600;

    private final ObjModelLoader model;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    /**
     * Passed to FaceAreaView.getSectorMiddle; set it before showDirection.
     */
    private int numSectors = 1;
    /**
     * True while a direction is shown; drawFrame paints the model only then.
     */
    private boolean shown;
    /**
     * Where the model points now and where it turns to, in degrees on the screen (0 right, 90
     * down), 0 to 360.
     */
    private float angle = 270f;
    /**
     * Starts at 270, straight up on screen.
     */
    private float targetAngle = 270f;
    private ValueAnimator turnAnimator;
    private boolean surfaceReady;

    public AnimationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The translucent format lets the views behind show through the cleared areas.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        model = new ObjModelLoader(context, MODEL_PATH);
    }

    public void setNumSectors(int numSectors) {
        this.numSectors = numSectors;
    }

    /**
     * Turns the model from where it points to the middle of the sector, going round clockwise or
     * counter-clockwise. Sectors are numbered as the ring's.
     */
    public void showDirection(int sector, boolean clockwise) {
        float target = normalize(FaceAreaView.getSectorMiddle(sector, numSectors));
        // Repeating the current target changes nothing, so the running turn is not restarted.
        if (shown && target == targetAngle)
            return;
        shown = true;
        targetAngle = target;
        float from = angle;
        // Sweep example: from 270 to 0 clockwise gives normalize(0 - 270) = 90, so the angle runs
        // from 270 to 360. Counter-clockwise gives -normalize(270 - 0) = -270, so it runs from 270
        // down to 0.
        float sweep = clockwise ? normalize(target - from) : -normalize(from - target);
        // Cancelling stops the old turn's updates; the new turn starts from the angle the old one
        // reached.
        if (turnAnimator != null)
            turnAnimator.cancel();
        turnAnimator = ValueAnimator.ofFloat(from, from + sweep);
        turnAnimator.setDuration(TURN_DURATION);
        turnAnimator.addUpdateListener(animation -> {
            // The animated value can leave 0-360, as in 270 to 360, so it is normalised before it
            // is stored.
            angle = normalize((float) animation.getAnimatedValue());
            drawFrame();
        });
        turnAnimator.start();
    }

    public void hideDirection() {
        // angle stays where the turn stopped, so the next showDirection starts from there.
        shown = false;
        if (turnAnimator != null)
            turnAnimator.cancel();
        drawFrame();
    }

    /**
     * Ends the turn and hides the model, as at the end of an attempt or on pause.
     */
    public void stopAnimation() {
        hideDirection();
    }

    private static float normalize(float degrees) {
        // Java's % keeps the sign of the dividend, hence the added 360: -90 gives (-90 + 360) %
        // 360 = 270.
        return ((degrees % 360f) + 360f) % 360f;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The first draw comes once the surface has its size; later draws come from the animator
        // or hideDirection.
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Draws while the surface exists (never under a host that gives none).
     */
    private void drawFrame() {
        if (!surfaceReady)
            return;
        SurfaceHolder holder = getHolder();
        // lockCanvas can return null when the surface is not valid; the frame is then skipped.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null)
            return;
        // CLEAR erases the last frame to full transparency before drawing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (shown)
            drawModel(canvas);
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Turns the model about the screen axis at right angles to the direction, so its front (+z)
     * leans toward it; projects straight onto the view and paints the triangles far to near,
     * shaded by how much each one faces the viewer.
     */
    private void drawModel(Canvas canvas) {
        float[] positions = model.positions;
        float[] normals = model.normals;
        // Nine floats per triangle: three vertices of x, y, z. normals uses the same layout, one
        // normal per vertex.
        int count = positions.length / 9;
        double direction = Math.toRadians(angle);
        double tilt = Math.toRadians(TILT);
        // The axis is the direction turned 90 degrees in the screen plane. For angle 270 (up) it
        // is (1, 0, 0), and the front point (0, 0, 1) turns to (0, -0.5, 0.866), moving up the
        // screen by sin 30.
        float[] axis = {(float) -Math.sin(direction), (float) Math.cos(direction), 0f};
        float[] turned = new float[positions.length];
        float[] turnedNormals = new float[normals.length];
        for (int i = 0; i < positions.length; i += 3) {
            rotate(positions, turned, i, axis, tilt);
            rotate(normals, turnedNormals, i, axis, tilt);
        }
        Integer[] order = new Integer[count];
        float[] depth = new float[count];
        for (int t = 0; t < count; t++) {
            order[t] = t;
            // The sum of the three z values ranks triangles by their centre's depth; a larger z is
            // nearer the viewer.
            depth[t] = turned[t * 9 + 2] + turned[t * 9 + 5] + turned[t * 9 + 8];
        }
        // Ascending order paints far triangles first, so nearer ones cover them.
        Arrays.sort(order, (a, b) -> Float.compare(depth[a], depth[b]));

        // A model coordinate of 1 reaches from the centre to the edge of the shorter side; z is
        // dropped for a straight projection.
        float scale = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        for (int t : order) {
            int i = t * 9;
            triangle.reset();
            triangle.moveTo(cx + turned[i] * scale, cy + turned[i + 1] * scale);
            triangle.lineTo(cx + turned[i + 3] * scale, cy + turned[i + 4] * scale);
            triangle.lineTo(cx + turned[i + 6] * scale, cy + turned[i + 7] * scale);
            triangle.close();
            // The first vertex's normal shades the whole triangle. A normal pointing at the viewer
            // (z = 1) gives 240, and one at right angles or facing away gives 90.
            int shade = (int) (90 + 150 * Math.max(0f, turnedNormals[i + 2]));
            paint.setColor(Color.rgb(shade, shade, shade));
            canvas.drawPath(triangle, paint);
        }
    }

    /**
     * One model vector (y up) to the screen (y down), turned by the angle about the axis
     * (Rodrigues' formula).
     */
    private static void rotate(float[] from, float[] to, int i, float[] k, double radians) {
        float x = from[i];
        // Negating y takes the model's y-up frame to the screen's y-down frame before the
        // rotation.
        float y = -from[i + 1];
        float z = from[i + 2];
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float dot = k[0] * x + k[1] * y + k[2] * z;
        // v cos + (k x v) sin + k (k.v)(1 - cos), written out per component.
        to[i] = x * cos + (k[1] * z - k[2] * y) * sin + k[0] * dot * (1 - cos);
        to[i + 1] = y * cos + (k[2] * x - k[0] * z) * sin + k[1] * dot * (1 - cos);
        to[i + 2] = z * cos + (k[0] * y - k[1] * x) * sin + k[2] * dot * (1 - cos);
    }
}
