/*
 * Wraps a USB-serial driver and a display name as a device whose type tag is fixed to "serial" at
 * construction. Callers create it, then call init to attach the name and driver.
 */
package com.valtator.aipen.sdk.bean.device;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.Serializable;

public class NQSerialDevice extends NQDeviceBase implements Serializable{

    public String name;
    public UsbSerialDriver serialDriver;
    public NQSerialDevice() {
        // Set here rather than in init, so the type is already "serial" before init runs.
        super.setType("serial");
    }

    @Override
    public String getType() {
        return super.getType();
    }

    /**
     * Both values are stored by reference, and a second call replaces them.
     */
    public void init(String name, UsbSerialDriver serialDriver) {
        this.name = name;
        this.serialDriver = serialDriver;
    }

    public String getName() {
        return name;
    }

    public UsbSerialDriver getSerialDriver() {
        return serialDriver;
    }
}
