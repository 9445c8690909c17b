/*
 * A plain holder of the oval geometry and the sector counts, all public and mutable.
 */
package com.ralnevio.facesdk.api;

import java.util.List;

/**
 * The oval layout of an attempt: the inner and outer ovals, and the sector ring's counts.
 */
public class FaceDetectionResult {
    /**
     * Each FaceRegion gives the semi-axes and centre of one oval in frame pixels.
     */
    public List<FaceRegion> ovals;
    public int numSectors;
    public int numSteps;
}
