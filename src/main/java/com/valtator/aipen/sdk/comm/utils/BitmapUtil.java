package com.valtator.aipen.sdk.comm.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes camera frames as BMP files.
 */
public class BitmapUtil {

    /**
     * Writes data (one byte per pixel, top row first) to path as an 8-bit grey BMP of width x
     * height. Returns whether the file was written.
     */
    public static boolean getBmpWith8(byte[] data, String path, int width, int height) {
        int rowSize = (width + 3) & ~3;
        int offset = 14 + 40 + 256 * 4;
        int fileSize = offset + rowSize * height;
        ByteBuffer bmp = ByteBuffer.allocate(fileSize).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(fileSize).putInt(0).putInt(offset);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(rowSize * height).putInt(0).putInt(0).putInt(256).putInt(0);
        for (int grey = 0; grey < 256; grey++) {
            bmp.put((byte) grey).put((byte) grey).put((byte) grey).put((byte) 0);
        }
        // BMP rows run bottom-up
        for (int row = height - 1; row >= 0; row--) {
            int start = offset + (height - 1 - row) * rowSize;
            int count = Math.max(0, Math.min(width, data.length - row * width));
            bmp.position(start);
            bmp.put(data, row * width, count);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bmp.array());
            return true;
        } catch (IOException e) {
            LogUtils.e("save bmp failed: " + e.getMessage());
            return false;
        }
    }
}
