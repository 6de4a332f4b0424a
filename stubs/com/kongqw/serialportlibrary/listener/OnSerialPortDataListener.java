/*
 * Stand-in for the Android serial-port library com.kongqw.serialportlibrary, which no registry
 * here serves. Bytes read from and written to an open serial port.
 */
package com.kongqw.serialportlibrary.listener;

public interface OnSerialPortDataListener {

    void onDataReceived(byte[] bytes);

    void onDataSent(byte[] bytes);
}
