/*
 * Drives the SDK's serial transport through a USB adapter shadowed by Robolectric. It covers init,
 * a scan that returns one of two attached devices, and connect. Dots and replies are written into
 * the connection, requests are read from its outgoing stream, and the test ends with disconnect
 * and detach broadcasts for another device. A second test runs PenCommSerial_bak against the
 * host's serial port list and a named pipe, checking its state events, its reads and that its
 * reader thread ends after disconnect.
 */
package com.valtator.aipen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.toList;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.kongqw.serialportlibrary.SerialPortFinder;
import com.valtator.aipen.sdk.bean.device.NQSerialDevice;
import com.valtator.aipen.sdk.comm.DeviceConnectListener;
import com.valtator.aipen.sdk.comm.Protocol;
import com.valtator.aipen.sdk.comm.serial.PenCommSerial;
import com.valtator.aipen.sdk.comm.serial.PenCommSerial_bak;

import org.junit.Test;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/** Init, scan, connect, dots and pen information over a USB serial adapter, and the older serial
 * transport PenCommSerial_bak. */
public class SerialTest extends PenTestBase {

    @Test
    public void serialPenConnectsSendsDotsAndAnswers() throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The adapter to be found has the vendor-specific class and a bulk endpoint; the HID
        // device with an interrupt endpoint, added next, is not returned by the scan.
        UsbDevice adapter = usbDevice("/dev/bus/usb/002/005", 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC,
                UsbConstants.USB_ENDPOINT_XFER_BULK);
        shadowOf(usbManager).addOrUpdateUsbDevice(adapter, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/002/006", 1, 2,
                UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT), true);
        init(NQPenSDK.CONN_TYPE.SERIAL);
        assertEquals(0, sdk.startScanDevice());
        assertEquals(1, found.size());
        NQSerialDevice device = (NQSerialDevice) found.get(0);
        assertEquals("serial", device.getType());
        assertEquals(adapter, device.getSerialDriver().getDevice());

        sdk.connect(device);
        // The scan reports one error code before stopping, and connect reaches state 2 with no
        // earlier state event.
        assertEquals("[init SERIAL, scan start, scan error 111, scan stop, state 2]", events.toString());
        assertEquals("P11", sdk.mPenFunction.getProjectCode());
        ShadowUsbDeviceConnection link = shadowOf(PenCommSerial.getInstance().connection);
        // Three dots arrive in one 64-byte read. The listener gets y 200 as 2091 and y 201 as
        // 2090, and the up dot, sent at 0,0, takes the last move's point.
        link.writeIncomingData(pad(concat(dot(0, 100, 200, 1), dot(1, 101, 201, 1), dot(2, 0, 0, 1)), 64));
        await("dots", () -> dots.size() == 3);
        assertEquals(Arrays.asList("0 100,2091 p1 b1", "1 101,2090 p1 b1", "2 101,2090 p1 b1"), dots);

        sdk.requestFirWareVersion();
        // The request goes out on the same connection; its first four bytes are compared.
        assertArrayEquals(Protocol.P20.COMMAND_FW_VER, read(link.getOutgoingDataStream(), 4));
        link.writeIncomingData(pad(reply(0xA5, ascii("S1.2")), 64));
        awaitEvent("fw S1.2");
        // A valid device-id frame with its second byte changed is reported to the listener as dot
        // error 115.
        byte[] badCrc = Protocol.getSeriCommandReadDevId();
        badCrc[1] = (byte) 0xFD;
        link.writeIncomingData(pad(badCrc, 64));
        awaitEvent("dot error 115");

        sdk.disconnect();
        assertTrue(events.contains("state 0"));

        // another device's detach neither drops the link nor stands in for the adapter: it connects
        // again after the disconnect, and reads
        UsbDevice stick = usbDevice("/dev/bus/usb/002/007", 2, 3, UsbConstants.USB_CLASS_MASS_STORAGE,
                UsbConstants.USB_ENDPOINT_XFER_BULK);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        idle();
        // Cleared so that the check below holds only what follows the reconnect.
        events.clear();
        sdk.connect(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        idle();
        assertEquals("[state 2, detached /dev/bus/usb/002/007]", events.toString());
        // The connection is looked up again after the reconnect instead of reusing link.
        shadowOf(PenCommSerial.getInstance().connection).writeIncomingData(pad(dot(0, 300, 300, 1), 64));
        await("a dot", () -> dots.size() == 4);
    }

    @Test
    public void olderSerialTransportListsPortsSendsAndCloses() throws Exception {
        PenCommSerial_bak serial = PenCommSerial_bak.getInstance();
        assertFalse(serial.sendData(bytes(1)));
        serial.setScanListener(scanListener);
        serial.init(new DeviceConnectListener() {
            @Override
            public void connectState(int state) {
                events.add("state " + state);
            }

            @Override
            public void onUsbDeviceAttached(UsbDevice device) {
            }

            @Override
            public void onUsbDeviceDetached(UsbDevice device) {
            }

            @Override
            public void receiveException(int error, String message) {
            }
        }, bytes -> events.add("read " + new String(bytes)));
        serial.startScanDevice();
        // Each port path SerialPortFinder lists is reported as one device named by that path, in
        // the same order.
        assertEquals(new SerialPortFinder().getDevices().stream().map(d -> d.getFile().getPath()).collect(toList()),
                found.stream().map(d -> ((NQSerialDevice) d).getName()).collect(toList()));
        assertTrue(found.stream().allMatch(d -> "serial".equals(d.getType())));

        // a FIFO stands in for the device file: what is written to it is read back
        File fifo = new File(Files.createTempDirectory("tty").toFile(), "ttyPEN");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        NQSerialDevice missing = new NQSerialDevice();
        missing.init(fifo.getPath() + "-missing", null);
        // Connecting to a path that does not exist gives state 0, the first event; the pipe then
        // gives state 2.
        serial.connect(missing);
        NQSerialDevice pen = new NQSerialDevice();
        pen.init(fifo.getPath(), null);
        serial.connect(pen);
        assertSame(pen, serial.getConnectedDevice());
        // The reader reads the same pipe that sendData writes to, so the SDK gets back its own
        // bytes.
        assertTrue(serial.sendData("AT".getBytes()));
        await("the echo", () -> events.contains("read AT"));
        // On Linux, opening a pipe for both reading and writing does not wait for another party to
        // open it.
        try (RandomAccessFile penEnd = new RandomAccessFile(fifo, "rw")) {
            penEnd.write("OK".getBytes());
            await("the pen's bytes", () -> events.contains("read OK"));
            serial.disconnect();
            assertFalse(serial.sendData(bytes(1)));
            // Written after disconnect, LATE never shows as a read; the wait ends once no thread
            // named serial-port-read remains.
            penEnd.write("LATE".getBytes());
            await("the reader's end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("serial-port-read")));
        }
        // disconnect adds no state event of its own.
        assertEquals(Arrays.asList("state 0", "state 2", "read AT", "read OK"), events);
    }
}
