/*
 * Converts JSON arrays into an ImageQualityRange or an Android Rect, returning null when the array
 * is missing or has the wrong length.
 */
package com.ralnevio.facesdk.api;

import android.graphics.Rect;

import com.ralnevio.facesdk.detection.request.ImageQualityRange;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonValueParser {

    static ImageQualityRange parseRange(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() >= 2) {
            // Every element is copied, not just the first two; an entry that is not a number stays
            // 0.0.
            double[] range = new double[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    range[i] = jsonArray.getDouble(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return new ImageQualityRange(range);
        }
        return null;
    }

    static Rect parseRect(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() == 4) {
            int x = jsonArray.optInt(0);
            int y = jsonArray.optInt(1);
            // Reads [x, y, width, height], so [10, 20, 30, 40] becomes a Rect from (10, 20) to
            // (40, 60).
            return new Rect(x, y, x + jsonArray.optInt(2), y + jsonArray.optInt(3));
        }

        return null;
    }


}
