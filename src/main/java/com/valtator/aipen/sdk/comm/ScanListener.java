/*
 * Callbacks a scan reports through: start, stop, each device found, and errors with a code and
 * message.
 */
package com.valtator.aipen.sdk.comm;

import com.valtator.aipen.sdk.bean.device.NQDeviceBase;

public interface ScanListener {
    void onScanStart();
    void onScanStop();
    void onScanResult(NQDeviceBase device);
    void onReceiveException(int errorCode , String errMsg);
}
