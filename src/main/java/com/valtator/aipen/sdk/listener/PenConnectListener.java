/*
 * Reports connection state codes, USB device attach and detach, and receive exceptions tagged by
 * type and message.
 */
package com.valtator.aipen.sdk.listener;

import android.hardware.usb.UsbDevice;

public interface PenConnectListener {

    void onConnectState(int state);

    void onUsbDeviceAttached(UsbDevice device);

    void onUsbDeviceDetached(UsbDevice device);

    void onReceiveException(int type, String message);

}
