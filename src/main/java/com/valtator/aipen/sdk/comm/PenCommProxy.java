/*
 * Forwards every IPenComm call, with its result, unchanged to a wrapped transport, so callers can
 * hold one object while the transport behind it varies. It holds no state of its own beyond that
 * reference.
 */
package com.valtator.aipen.sdk.comm;

import androidx.annotation.NonNull;

import com.valtator.aipen.sdk.bean.device.NQDeviceBase;

public class PenCommProxy implements IPenComm {

    /**
     * Public and not final, so the target can be replaced at any time. Later calls go to whatever
     * it references then.
     */
    public IPenComm mPenComm;

    public PenCommProxy(@NonNull IPenComm penComm) {
        mPenComm = penComm;
    }

    @Override
    public int startScanDevice() {
        return mPenComm.startScanDevice();
    }

    @Override
    public void stopScan() {
        mPenComm.stopScan();
    }

    @Override
    public void connect(NQDeviceBase device) {
        mPenComm.connect(device);
    }

    @Override
    public void disconnect() {
        mPenComm.disconnect();
    }

    @Override
    public NQDeviceBase getConnectedDevice() {
        return mPenComm.getConnectedDevice();
    }

    @Override
    public void sendCommand(byte[] command) {
        mPenComm.sendCommand(command);
    }

    @Override
    public boolean sendOTAData(byte[] data, int otaId) {
        return mPenComm.sendOTAData(data, otaId);
    }

    @Override
    public void unInit() {
        mPenComm.unInit();
    }
}
