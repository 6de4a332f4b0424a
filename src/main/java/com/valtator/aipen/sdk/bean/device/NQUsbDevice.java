/*
 * Wraps an Android UsbDevice as a pen device of type "usb". The type is set only when setDevice
 * runs.
 */
package com.valtator.aipen.sdk.bean.device;

import android.hardware.usb.UsbDevice;

public class NQUsbDevice extends NQDeviceBase {

    public UsbDevice device;

    @Override
    public String getType() {
        return super.getType();
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
        // Set even when device is null, so the tag doesn't show whether a device is present.
        super.setType("usb");
    }
}
