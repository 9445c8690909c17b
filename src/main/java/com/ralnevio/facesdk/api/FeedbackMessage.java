package com.ralnevio.facesdk.api;

/**
 * Enum representing different messages that can be used to guide the user during analysis.
 */
public enum FeedbackMessage {
    /**
     * Indicates that there is no feedback to show to the user at this time.
     */
    eFL_Message_Empty,
    /**
     * A message asking the user to fit the face into the oval.
     */
    eFL_Message_FitFaceIntoOval,
    /**
     * A message displayed during liveness verification if the face is not facing forward.
     */
    eFL_Message_LookStraight,
    /**
     * A message displayed during liveness verification if the camera should move closer to the face.
     */
    eFL_Message_MoveCloser,
    /**
     * A message displayed during liveness verification if the camera should move further away from the face.
     */
    eFL_Message_MoveAway,
    /**
     * A message displayed during liveness verification if the user should hold still.
     */
    eFL_Message_HoldStill,
    /**
     * A message displayed during liveness verification if there are multiple faces detected.
     */
    eFL_Message_ShowOnlyOneFace,
    /**
     * A message displayed during liveness verification asking the user to follow the arrow.
     */
    eFL_Message_FollowTheArrow
}
