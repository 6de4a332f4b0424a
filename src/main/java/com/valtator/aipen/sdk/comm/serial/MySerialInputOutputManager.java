package com.valtator.aipen.sdk.comm.serial;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a serial port until stopped, handing each read to the listener; writeAsync queues data
 * that a writer thread sends in order.
 */
public class MySerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private volatile boolean mRunning = true;
    private int mReadTimeout;
    private int mWriteTimeout;

    public MySerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    /**
     * Milliseconds a read waits for data before the loop checks whether it was stopped.
     */
    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void setWriteTimeout(int timeout) {
        mWriteTimeout = timeout;
    }

    public void writeAsync(final byte[] data) {
        if (!mRunning) {
            return;
        }
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mPort.write(data, mWriteTimeout);
                } catch (IOException e) {
                    mListener.onRunError(e);
                }
            }
        });
    }

    /**
     * Ends the read loop and the writer, and closes the port.
     */
    public void stop() {
        mRunning = false;
        mWriter.shutdown();
        try {
            mPort.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (mRunning) {
                int length = mPort.read(buffer, mReadTimeout);
                if (length > 0 && mRunning) {
                    mListener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            if (mRunning) {
                mRunning = false;
                mWriter.shutdown();
                mListener.onRunError(e);
            }
        }
    }
}
