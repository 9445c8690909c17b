/*
 * Initializes the native core from the bundled face SDK resource and reports whether it reached
 * the READY status, either through an InitCallback or as a boolean. Both methods raise the shared
 * static initializing flag only for the duration of their CoreBridge call.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;

import com.ralnevio.facesdk.callback.InitCallback;
import com.ralnevio.facesdk.enums.InitErrorCode;
import com.ralnevio.facesdk.exception.InitException;

public class CoreInitializer {
    public static boolean initializing;

    public static void initialize(Context context, InitCallback initCallback) {
        initializing = true;
        String path = ResourceUtil.getResourcePath(context, "Regula/faceSdkResource.dat");
        DetectionResult result = CoreBridge.init(path);
        initializing = false;

        // A null result means the core gave no answer and is reported as MISSING_CORE; otherwise
        // any status other than READY becomes INTERNAL_CORE_ERROR.
        if (result == null) {
            initCallback.onInitCompleted(false, new InitException(InitErrorCode.MISSING_CORE));
        } else {
            boolean success = CoreStatus.fromCode(result.code) == CoreStatus.READY.ordinal();

            InitException exception = null;
            if (!success)
                exception = new InitException(InitErrorCode.INTERNAL_CORE_ERROR);

            initCallback.onInitCompleted(success, exception);
        }
    }

    public static boolean isCoreAvailable() {
        initializing = true;
        DetectionResult result = CoreBridge.getStatus();
        initializing = false;
        if (result == null)
            return false;
        return CoreStatus.fromCode(result.code) == CoreStatus.READY.ordinal();
    }
}
