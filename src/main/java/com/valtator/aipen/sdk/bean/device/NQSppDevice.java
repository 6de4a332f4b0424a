/*
 * Wraps a Bluetooth device as a pen device of type "spp". The type stays null until setDevice is
 * called.
 */
package com.valtator.aipen.sdk.bean.device;

import android.bluetooth.BluetoothDevice;

@Deprecated
public class NQSppDevice extends NQDeviceBase {

    public BluetoothDevice device;

    @Override
    public String getType() {
        return super.getType();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
        // The tag is set on every call, even when device is null.
        super.setType("spp");
    }
}
