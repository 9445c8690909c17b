/*
 * ResultParser matches these constants by their exact names, so renaming one breaks parsing.
 */
package com.ralnevio.facesdk.api;

/**
 * The stage of a liveness attempt: the face in the normal oval, then in the near one.
 */
public enum ProcessingStage {
    eFL_ProcessingStage_Normal,
    eFL_ProcessingStage_Near
}
