package com.valtator.aipen.sdk.comm.utils;

/**
 * Byte formatting for log lines.
 */
public class TypeConversion {

    public static String byte2hex(byte[] bytes) {
        return BytesConvert.bytesToHex(bytes);
    }
}
