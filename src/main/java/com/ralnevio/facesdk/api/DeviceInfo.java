/*
 * Collects device and host app context into JSON. Static fields, set elsewhere, hold the app
 * identifiers, user, location and camera state; addCameraInfo appends per-camera descriptions to
 * an array, and buildDeviceInfo merges everything with brightness and battery values into one
 * object. These statics are process-wide shared state and are read at build time.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Size;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.facesdk.FaceSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    public static String hostAppVersion;
    public static String hostAppId;
    public static String userId;
    public static Location location;
    public static JSONArray cameraState;
    public static int currentCameraId;

    /**
     * Appends one camera object to cameraInfo, listing output sizes as "WxH" strings such as
     * "1920x1080". A null lensFacing leaves the facing key out. A JSONException, for instance from
     * a NaN float, is logged, and the camera is not appended because the append happens last.
     */
    public static void addCameraInfo(JSONArray cameraInfo, int id, Integer lensFacing, int sensorOrientation, int hardwareLevel, Size[] outputSizes, float focalLength, float horizontalFOV, float verticalFOV, int minIso, int maxIso) {
        JSONObject camera = new JSONObject();
        try {
            camera.put("id", id);
            camera.put("facing", lensFacing);
            camera.put("orientation", sensorOrientation);
            camera.put("hardwareLevel", hardwareLevel);
            camera.put("focalLength", focalLength);
            camera.put("horizontalViewAngle", horizontalFOV);
            camera.put("verticalViewAngle", verticalFOV);
            camera.put("maxISO", maxIso);
            camera.put("minISO", minIso);

            JSONArray resolutionArray = new JSONArray();
            if (outputSizes != null) {
                for (Size resolution : outputSizes) {
                    resolutionArray.put(resolution.getWidth() + "x" + resolution.getHeight());
                }
            }
            camera.put("resolution", resolutionArray);

            cameraInfo.put(camera);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int getScreenBrightness(Context context) {
        if (context == null){
            return -1;
        }
        // The setting is read on a 0-255 scale and converted to a truncated percentage, so 128
        // gives 50. The -1 fallback for a missing setting becomes 0, so only a null context
        // returns -1.
        double value = Settings.System.getInt(
            context.getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS, -1);

        return (int)(value / 255.0 * 100);
    }

    /**
     * Fills the given object, or a new one when it is null, and returns it even if a put fails
     * partway. Null statics such as userId or cameraState leave their keys out.
     */
    public static JSONObject buildDeviceInfo(int screenBrightness, int batteryCapacity, JSONObject json) {
        if (json == null){
            json = new JSONObject();
        }
        try {
            json.put("platform", "Android");
            json.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            json.put("sdkVersion", FaceSDK.Instance().getFaceSdkVersion());
            json.put("hostAppVersion", hostAppVersion);
            json.put("hostAppId", hostAppId);
            json.put("deviceModel", Build.MODEL);
            json.put("displayBrightness", screenBrightness);
            json.put("batteryLevel", batteryCapacity);
            json.put("currentCameraId", DeviceInfo.currentCameraId);
            json.put("cameraState", DeviceInfo.cameraState);
            json.put("userID", DeviceInfo.userId);

            if (DeviceInfo.location != null) {
                JSONObject locationObject = new JSONObject();
                locationObject.put("lon", location.getLongitude());
                locationObject.put("lat", location.getLatitude());
                json.put("location", locationObject);
            }


        } catch (JSONException e) {
            RegulaLog.e(e);
        }
        return json;
    }

}
