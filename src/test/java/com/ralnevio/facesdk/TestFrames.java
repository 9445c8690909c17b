/*
 * Builds NV21 frames for the face-detection tests: a luma plane of width*height bytes followed by
 * a chroma plane of neutral 128s. nv21Face paints an ellipse of luma 200 over the dark fill from
 * nv21Empty.
 */
package com.ralnevio.facesdk;

import java.util.Arrays;

/** NV21 camera frames for tests: a bright face-like oval (luma 200) on a dark background (30). */
public final class TestFrames {
    /** A landscape width x height frame showing, once turned as a front camera at 270, the oval at (cx, cy) with semi-axes (rx, ry) in portrait pixels. */
    public static byte[] nv21Face(int width, int height, float cx, float cy, float rx, float ry) {
        byte[] frame = nv21Empty(width, height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // Maps landscape (x, y) to portrait (y, width-1-x). For a 640x480 frame and an
                // oval at (240, 320), landscape pixel (319, 240) lands on the centre.
                float px = (y - cx) / rx, py = (width - 1 - x - cy) / ry;
                if (px * px + py * py <= 1)
                    frame[y * width + x] = (byte) 200;
            }
        return frame;
    }

    /** A width x height frame with no face: dark and colourless. */
    public static byte[] nv21Empty(int width, int height) {
        // NV21 holds width*height luma bytes plus half that again for chroma, so 640x480 gives
        // 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 30);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
