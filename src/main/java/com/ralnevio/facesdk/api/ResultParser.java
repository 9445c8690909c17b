/*
 * Turns one core feedback JSON string into a FeedbackState, or into null. Required fields and enum
 * names are strict: a missing type, an unknown stage, message or hint style, or a malformed
 * ovalRect makes the whole parse return null. Optional numbers default to 0, and absent objects
 * leave their fields null.
 */
package com.ralnevio.facesdk.api;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the core's feedback JSON: "type" (required), "results", "metadata", "stage", "targetSector",
 * "step", "message", "progress", "ovalRect" {left, top, right, bottom} and "info" {hints: [{style}]};
 * enums by name.
 */
public final class ResultParser {
    /**
     * The feedback state, or null when the text does not parse. The message style is Alarm for the
     * messages that report a fault in the face's place, size or count, Normal otherwise.
     */
    public static FeedbackState parse(String json) {
        // Null input returns null without throwing, the same as unparsable text.
        if (json == null)
            return null;
        try {
            JSONObject object = new JSONObject(json);
            FeedbackState state = new FeedbackState();
            // getInt throws when "type" is missing or not a number, so every state that is
            // returned has a type.
            state.type = object.getInt("type");
            JSONArray results = object.optJSONArray("results");
            if (results != null) {
                state.results = new String[results.length()];
                for (int i = 0; i < results.length(); i++)
                    state.results[i] = results.getString(i);
            }
            // The null fallback keeps metadata null when it is absent.
            state.metadata = object.optString("metadata", null);
            if (object.has("stage"))
                state.stage = ProcessingStage.valueOf(object.getString("stage"));
            // An absent sector or step reads as 0.
            state.targetSector = object.optInt("targetSector");
            state.step = object.optInt("step");
            if (object.has("message")) {
                state.message = FeedbackMessage.valueOf(object.getString("message"));
                // Alarm covers the face outside the oval, not looking straight, too far, too near,
                // or more than one face. Every other FeedbackMessage constant is Normal.
                switch (state.message) {
                    case eFL_Message_FitFaceIntoOval:
                    case eFL_Message_LookStraight:
                    case eFL_Message_MoveCloser:
                    case eFL_Message_MoveAway:
                    case eFL_Message_ShowOnlyOneFace:
                        state.messageStyle = MessageStyle.eFL_MessageStyle_Alarm;
                        break;
                    default:
                        state.messageStyle = MessageStyle.eFL_MessageStyle_Normal;
                        break;
                }
            }
            // progress defaults to 0 when absent.
            state.progress = (float) object.optDouble("progress", 0);
            JSONObject rect = object.optJSONObject("ovalRect");
            // All four edges are required; a missing one fails the whole parse.
            if (rect != null) {
                state.ovalRect = new RectF((float) rect.getDouble("left"), (float) rect.getDouble("top"),
                        (float) rect.getDouble("right"), (float) rect.getDouble("bottom"));
            }
            JSONObject info = object.optJSONObject("info");
            if (info != null) {
                state.info = new FeedbackState.FeedbackInfo();
                JSONArray hints = info.optJSONArray("hints");
                if (hints != null) {
                    // One HintInfo per array item; a hint without a known style fails the parse.
                    state.info.hints = new FeedbackState.FeedbackInfo.HintInfo[hints.length()];
                    for (int i = 0; i < hints.length(); i++) {
                        state.info.hints[i] = new FeedbackState.FeedbackInfo.HintInfo();
                        state.info.hints[i].style = FeedbackState.FeedbackInfo.HintInfo.HintStyle
                                .valueOf(hints.getJSONObject(i).getString("style"));
                    }
                }
            }
            return state;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
