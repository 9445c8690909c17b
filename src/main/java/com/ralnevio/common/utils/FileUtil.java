/*
 * Reads a whole file into a byte array through java.nio, turning an IOException into a logged
 * error.
 */
package com.ralnevio.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {
    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            RegulaLog.e(e);
            return null;
        }
    }
}
