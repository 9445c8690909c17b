/*
 * Turns camera output into bytes: a bitmap into a JPEG, and a width×height NV21 frame into a
 * rotated height×width one.
 */
package com.ralnevio.facesdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class BitmapEncoder {
    /**
     * The bitmap as a JPEG file.
     */
    public static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 of 100; the whole JPEG is held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Turns an NV21 frame a quarter anticlockwise: the result is height wide and width high.
     */
    public static byte[] rotateYUV420Degree270(byte[] data, int width, int height) {
        // Same length as the input, so any bytes past the Y plane and the interleaved chroma plane
        // stay zero.
        byte[] out = new byte[data.length];
        int i = 0;
        // Y plane: columns taken from the right, each read top to bottom, become the rows. Width 4
        // and height 2 give the order 3,7,2,6,1,5,0,4.
        for (int x = width - 1; x >= 0; x--)
            for (int y = 0; y < height; y++)
                out[i++] = data[y * width + x];
        int frameSize = width * height;
        // Chroma: each two-byte pair is copied as a unit, keeping its byte order, with the
        // rightmost column of pairs first.
        for (int x = width - 2; x >= 0; x -= 2)
            for (int y = 0; y < height / 2; y++) {
                out[i++] = data[frameSize + y * width + x];
                out[i++] = data[frameSize + y * width + x + 1];
            }
        return out;
    }
}
