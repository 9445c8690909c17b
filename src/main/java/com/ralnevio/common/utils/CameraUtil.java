/*
 * Converts and rotates NV21 frames held in plain byte arrays. Every method takes the frame's width
 * and height, and the chroma indexing assumes both are even.
 */
package com.ralnevio.common.utils;

import android.graphics.Bitmap;

/**
 * NV21 frames: a full-size Y plane followed by interleaved V/U at half size in each direction.
 */
public final class CameraUtil {

    public static Bitmap nv21toBitmap(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two image rows. Example: width 4 and height 4 give frameSize
            // 16, and pixel (3, 2) reads row 16 + 1*4 = 20 and pair 20 + 2 = 22.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Luma below 16 is treated as black.
                int luma = Math.max((data[y * width + x] & 0xff) - 16, 0);
                int uvIndex = uvRow + (x & ~1);
                int v = (data[uvIndex] & 0xff) - 128;
                int u = (data[uvIndex + 1] & 0xff) - 128;
                // Channels are computed in fixed point; after clamping to 18 bits, the 8 result
                // bits sit at bits 10 to 17.
                int y1192 = 1192 * luma;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // The shifts move those bits into place: red left by 6 to bits 16-23, green right
                // by 2 to bits 8-15, blue right by 10 to bits 0-7. Alpha is fully opaque.
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // 262143 is 2^18 - 1, so the shifted bits never spill into the neighbouring channel.
        return Math.min(Math.max(value, 0), 262143);
    }

    /**
     * Turns the frame a quarter clockwise: the result is height wide and width high.
     */
    public static byte[] rotateYUV420Degree90(byte[] data, int width, int height) {
        byte[] out = new byte[data.length];
        int i = 0;
        // Source column x becomes output row x, read bottom to top. For width 4 and height 2, the
        // first output row is data[4], data[0].
        for (int x = 0; x < width; x++)
            for (int y = height - 1; y >= 0; y--)
                out[i++] = data[y * width + x];
        int frameSize = width * height;
        // V/U pairs move as units, one per pair of source columns, so the chroma keeps its V-first
        // order.
        for (int x = 0; x < width; x += 2)
            for (int y = height / 2 - 1; y >= 0; y--) {
                out[i++] = data[frameSize + y * width + x];
                out[i++] = data[frameSize + y * width + x + 1];
            }
        return out;
    }

    public static byte[] rotateYUV420Degree180(byte[] data, int width, int height) {
        byte[] out = new byte[data.length];
        int frameSize = width * height;
        // Reversing the Y plane turns the image half round. The chroma loop reverses whole pairs
        // so V stays before U: the first output pair is the input pair at data.length - 2.
        for (int i = 0; i < frameSize; i++)
            out[i] = data[frameSize - 1 - i];
        for (int i = frameSize; i < data.length; i += 2) {
            int j = data.length - 2 - (i - frameSize);
            out[i] = data[j];
            out[i + 1] = data[j + 1];
        }
        return out;
    }
}
