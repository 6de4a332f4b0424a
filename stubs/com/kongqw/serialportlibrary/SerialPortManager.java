/*
 * Stand-in for the Android serial-port library com.kongqw.serialportlibrary, which no registry
 * here serves. Opens a serial device file for reading and writing, sets its line speed with stty
 * where the file is a terminal, and reads it on a thread of its own.
 */
package com.kongqw.serialportlibrary;

import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class SerialPortManager {

    private OnOpenSerialPortListener mOpenListener;
    private OnSerialPortDataListener mDataListener;
    private volatile RandomAccessFile mPort;

    public void setOnOpenSerialPortListener(OnOpenSerialPortListener listener) {
        mOpenListener = listener;
    }

    public void setOnSerialPortDataListener(OnSerialPortDataListener listener) {
        mDataListener = listener;
    }

    public boolean openSerialPort(File device, int baudRate) {
        if (!device.canRead() || !device.canWrite()) {
            failed(device, OnOpenSerialPortListener.Status.NO_READ_WRITE_PERMISSION);
            return false;
        }
        closeSerialPort();
        try {
            setSpeed(device, baudRate);
            mPort = new RandomAccessFile(device, "rw");
        } catch (IOException | InterruptedException e) {
            failed(device, OnOpenSerialPortListener.Status.OPEN_FAIL);
            return false;
        }
        final RandomAccessFile port = mPort;
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(port);
            }
        }, "serial-port-read");
        readThread.setDaemon(true);
        readThread.start();
        if (mOpenListener != null) {
            mOpenListener.onSuccess(device);
        }
        return true;
    }

    /** A terminal gets the line speed and raw mode; other device files have no line speed. */
    private static void setSpeed(File device, int baudRate) throws IOException, InterruptedException {
        Process isTerminal = new ProcessBuilder("stty", "-F", device.getPath()).start();
        if (isTerminal.waitFor() == 0) {
            Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudRate), "raw", "-echo").start();
            if (stty.waitFor() != 0) {
                throw new IOException("stty failed for " + device);
            }
        }
    }

    private void failed(File device, OnOpenSerialPortListener.Status status) {
        if (mOpenListener != null) {
            mOpenListener.onFail(device, status);
        }
    }

    private void readLoop(RandomAccessFile port) {
        byte[] buffer = new byte[1024];
        try {
            int length;
            // bytes read after closeSerialPort are dropped, and the loop ends
            while ((length = port.read(buffer)) >= 0 && mPort == port) {
                if (length > 0 && mDataListener != null) {
                    mDataListener.onDataReceived(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            // the port was closed
        }
    }

    public void closeSerialPort() {
        RandomAccessFile port = mPort;
        mPort = null;
        if (port != null) {
            try {
                port.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public boolean sendBytes(byte[] bytes) {
        RandomAccessFile port = mPort;
        if (port == null || bytes == null) {
            return false;
        }
        try {
            port.write(bytes);
        } catch (IOException e) {
            return false;
        }
        if (mDataListener != null) {
            mDataListener.onDataSent(bytes);
        }
        return true;
    }
}
