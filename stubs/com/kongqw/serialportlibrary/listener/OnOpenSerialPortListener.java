/*
 * Stand-in for the Android serial-port library com.kongqw.serialportlibrary, which no registry
 * here serves. How opening a serial port ended.
 */
package com.kongqw.serialportlibrary.listener;

import java.io.File;

public interface OnOpenSerialPortListener {

    enum Status {
        NO_READ_WRITE_PERMISSION,
        OPEN_FAIL
    }

    void onSuccess(File device);

    void onFail(File device, Status status);
}
