/*
 * A plain mutable holder; both Points are null until they are set.
 */
package com.ralnevio.facesdk.api;

import android.graphics.Point;

/**
 * An oval in frame pixels: its semi-axes and its centre.
 */
public class FaceRegion {
    public Point axis;
    public Point center;
}
