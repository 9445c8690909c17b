/*
 * Resolves the name of a core resource to a path in the app's internal files folder.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;

import java.io.File;

public final class ResourceUtil {
    /**
     * Where the core's resource of that name lies: under the app's files folder.
     */
    public static String getResourcePath(Context context, String name) {
        // Nothing checks that the file exists: the path is built even when it is absent.
        return new File(context.getFilesDir(), name).getPath();
    }
}
