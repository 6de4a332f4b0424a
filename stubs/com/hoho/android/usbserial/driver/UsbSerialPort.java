/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no registry
 * here serves. One serial port of a USB adapter: line settings go out as the CDC ACM
 * SET_LINE_CODING request, data over the interface's bulk endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort {

    /** Values as CDC ACM line coding sends them. */
    public static final int STOPBITS_1 = 0;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final int mPortNumber;
    private final UsbInterface mInterface;
    private final UsbEndpoint mReadEndpoint;
    private final UsbEndpoint mWriteEndpoint;
    private volatile UsbDeviceConnection mConnection;
    private UsbRequest mReadRequest;

    UsbSerialPort(int portNumber, UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        mPortNumber = portNumber;
        mInterface = usbInterface;
        mReadEndpoint = readEndpoint;
        mWriteEndpoint = writeEndpoint;
    }

    public int getPortNumber() {
        return mPortNumber;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) {
            throw new IOException("port already open");
        }
        if (!connection.claimInterface(mInterface, true)) {
            throw new IOException("could not claim interface " + mInterface.getId());
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, mReadEndpoint)) {
            connection.releaseInterface(mInterface);
            throw new IOException("could not set up reading");
        }
        mConnection = connection;
        mReadRequest = request;
    }

    /**
     * This stub sends stopBits and parity unchanged as CDC ACM line-coding bytes for every device.
     * The library instead picks a chip-specific driver that translates its own constants, and
     * there STOPBITS_1 is 1, not 0.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        UsbDeviceConnection connection = checkOpen();
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                mInterface.getId(), lineCoding, lineCoding.length, 5000);
        if (result < 0) {
            throw new IOException("setting line coding failed");
        }
    }

    /**
     * Reads one packet (at most the endpoint's packet size) into dest. Returns its length, or 0
     * when nothing came within timeout milliseconds (0 waits without limit; so does API < 26).
     */
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection connection = checkOpen();
        int length = Math.min(dest.length, mReadEndpoint.getMaxPacketSize());
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, length);
        if (!mReadRequest.queue(buffer, length)) {
            throw new IOException("read failed");
        }
        UsbRequest done;
        try {
            done = timeout > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? connection.requestWait(timeout) : connection.requestWait();
        } catch (TimeoutException e) {
            mReadRequest.cancel();
            connection.requestWait(); // takes back the cancelled request
            return 0;
        }
        if (done != mReadRequest) {
            throw new IOException("connection closed");
        }
        return buffer.position();
    }

    /**
     * Writes all of src, one bulk transfer per packet.
     */
    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection connection = checkOpen();
        int packet = mWriteEndpoint.getMaxPacketSize();
        for (int offset = 0; offset < src.length; ) {
            int length = Math.min(packet, src.length - offset);
            int written = connection.bulkTransfer(mWriteEndpoint, src, offset, length, timeout);
            if (written <= 0) {
                throw new IOException("write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += written;
        }
    }

    public void close() throws IOException {
        UsbDeviceConnection connection = checkOpen();
        mConnection = null;
        mReadRequest.close();
        connection.releaseInterface(mInterface);
        connection.close();
    }

    private UsbDeviceConnection checkOpen() throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            throw new IOException("port not open");
        }
        return connection;
    }
}
