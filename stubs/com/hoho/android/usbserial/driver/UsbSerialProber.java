/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no registry
 * here serves. Only what the SDK calls: it finds USB serial adapters that move their data over a
 * pair of bulk endpoints, as CDC ACM adapters do.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * One driver for each attached device that has at least one serial port.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = new UsbSerialDriver(device);
            if (!driver.getPorts().isEmpty()) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}
