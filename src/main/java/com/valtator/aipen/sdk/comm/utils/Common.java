package com.valtator.aipen.sdk.comm.utils;

/**
 * Small helpers shared by the transports and the page sizes.
 */
public class Common {

    /**
     * Millimetres to pen dots at 300 dots per inch: 148 mm gives 1748.
     */
    public static int mm2dot(float mm) {
        return Math.round(mm * 300 / 25.4f);
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }
}
