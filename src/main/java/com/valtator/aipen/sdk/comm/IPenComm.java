/*
 * The operations a pen transport offers: scanning, connecting and disconnecting, sending commands
 * and OTA data, and releasing resources.
 */
package com.valtator.aipen.sdk.comm;

import com.valtator.aipen.sdk.bean.device.NQDeviceBase;

public interface IPenComm {
    int	startScanDevice();
    void stopScan();
    void connect(NQDeviceBase device);
    void disconnect();
    /**
     * 获取已连接的设备
     */
    NQDeviceBase getConnectedDevice();
    void sendCommand(byte[] command);
    boolean sendOTAData(byte[] data, int otaId);
    void unInit();
}
