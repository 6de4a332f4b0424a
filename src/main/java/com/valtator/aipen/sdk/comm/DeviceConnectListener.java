package com.valtator.aipen.sdk.comm;

import android.hardware.usb.UsbDevice;

/**
 * What a transport reports to the SDK: state 0 closed, 1 connecting, 2 connected (ConnectState).
 */
public interface DeviceConnectListener {

    void connectState(int state);

    void onUsbDeviceAttached(UsbDevice device);

    void onUsbDeviceDetached(UsbDevice device);

    void receiveException(int error, String message);
}
