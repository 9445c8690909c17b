/*
 * Maps 1-based native ids to 0-based ones, rejecting 0 with a NullPointerException, and copies the
 * first count of the 11 fixed ids.
 */
package com.ralnevio.facesdk.api;

public final class SequenceUtil {
    public static final int[] ids = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    public static int toZeroBased(int nativeId) {
        if (nativeId == 0) throw new NullPointerException();
        return nativeId - 1;
    }

    public static int[] copyPrefix(int count) {
        int[] prefix = new int[count];
        System.arraycopy(ids, 0, prefix, 0, count);
        return prefix;
    }
}
