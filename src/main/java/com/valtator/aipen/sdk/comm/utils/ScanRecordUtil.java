package com.valtator.aipen.sdk.comm.utils;

import android.util.SparseArray;

/**
 * Reads a BLE advertisement: a list of [length, type, data] structures, ended by a zero length.
 */
public class ScanRecordUtil {

    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final SparseArray<byte[]> manufacturerSpecificData;

    private ScanRecordUtil(SparseArray<byte[]> manufacturerSpecificData) {
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * Manufacturer entries by their 16-bit company id (sent little-endian before the data).
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * Returns null for null bytes; a structure that runs past the end ends the parse.
     */
    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0 || index + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index] & 0xFF;
            if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                int id = ((scanRecord[index + 2] & 0xFF) << 8) | (scanRecord[index + 1] & 0xFF);
                byte[] data = new byte[length - 3];
                System.arraycopy(scanRecord, index + 3, data, 0, data.length);
                manufacturerData.put(id, data);
            }
            index += length;
        }
        return new ScanRecordUtil(manufacturerData);
    }
}
