/*
 * Covers the USB HID transport with Robolectric's UsbManager. Before each test, attachPen turns on
 * the USB host feature and builds the pen's device. connectPen attaches it, then inits, scans and
 * connects, and send feeds 64-byte reports once the SDK reads the connection. The tests check
 * which attached devices the scan returns, the state and attach or detach events, strokes and
 * battery, a failed init without USB host, and a camera frame built from reports and saved as an
 * 8-bit BMP.
 */
package com.valtator.aipen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.valtator.aipen.sdk.bean.device.NQUsbDevice;
import com.valtator.aipen.sdk.comm.Protocol;
import com.valtator.aipen.sdk.comm.usb.PenCommUsb;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.RandomAccessFile;
import java.util.Arrays;

/** Init, scan, connect, dots, pen information and the camera image over USB HID. */
public class UsbTest extends PenTestBase {

    UsbManager usbManager;
    UsbDevice pen;

    @Before
    public void attachPen() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        pen = usbDevice("/dev/bus/usb/001/002", 1238, 57603, UsbConstants.USB_CLASS_HID,
                UsbConstants.USB_ENDPOINT_XFER_INT);
    }

    ShadowUsbDeviceConnection connectPen() {
        shadowOf(usbManager).addOrUpdateUsbDevice(pen, true);
        init(NQPenSDK.CONN_TYPE.USB);
        sdk.startScanDevice();
        sdk.connect(found.get(0));
        // Returns the shadow of the connection the SDK opened, used to feed reports and read what
        // the SDK sends.
        return shadowOf(PenCommUsb.getInstance().mUsbDeviceConnection);
    }

    /** The pen sends one 64-byte report, once the SDK's reader has started. */
    static void send(ShadowUsbDeviceConnection link, byte[] report) {
        await("the USB reader", () -> {
            try {
                // writeIncomingData throws IllegalStateException until the reader exists, so the
                // padded write is simply tried again.
                link.writeIncomingData(pad(report, 64));
                return true;
            } catch (IllegalStateException notReading) {
                return false;
            }
        });
    }

    @Test
    public void initScanConnectAttachAndDisconnect() {
        sdk.init(app, NQPenSDK.CONN_TYPE.USB, initListener);
        sdk.setScanListener(scanListener);
        // With no device attached the scan returns 110 and adds no event; the single scan start in
        // the list below comes from the second scan.
        assertEquals(110, sdk.startScanDevice());
        shadowOf(usbManager).addOrUpdateUsbDevice(pen, true);
        // The mouse has the HID class and, as 3, the interrupt endpoint type, both like the pen,
        // yet only the pen is found.
        UsbDevice mouse = usbDevice("/dev/bus/usb/001/003", 1, 2, 3, 3);
        shadowOf(usbManager).addOrUpdateUsbDevice(mouse, true);
        assertEquals(0, sdk.startScanDevice());
        assertEquals(1, found.size());
        assertEquals("usb", found.get(0).getType());
        assertEquals(pen, ((NQUsbDevice) found.get(0)).getDevice());
        assertEquals("[init USB, scan start, scan error 111, scan stop]", events.toString());
        sdk.release();
        shadowOf(usbManager).removeUsbDevice(mouse);

        events.clear();
        found.clear();
        connectPen();
        assertEquals(2, sdk.getConnState());
        // A USB pen reports project code P10, where the serial and SPP pens report P11.
        assertEquals("P10", sdk.mPenFunction.getProjectCode());
        assertEquals(found.get(0), sdk.getConnectedDevice());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, pen));
        idle();
        sdk.disconnect();
        // A USB connect passes through state 1 before 2. The attach broadcast for the already
        // connected pen is only reported, and disconnect reports the pen as detached before state
        // 0.
        assertEquals("[init USB, scan start, scan stop, state 1, state 2, attached /dev/bus/usb/001/002, "
                + "detached /dev/bus/usb/001/002, state 0]", events.toString());

        sdk.release();
        events.clear();
        found.clear();
        init(NQPenSDK.CONN_TYPE.USB);
        sdk.startScanDevice();
        // another device, attached after the scan and detached while the pen is connected
        UsbDevice stick = usbDevice("/dev/bus/usb/001/004", 2, 3, UsbConstants.USB_CLASS_MASS_STORAGE,
                UsbConstants.USB_ENDPOINT_XFER_BULK);
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        idle();
        sdk.connect(found.get(0));
        // Detaching another device is reported but keeps the link, as the dot read next shows;
        // detaching the pen ends the link with state 0.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        idle();
        send(shadowOf(PenCommUsb.getInstance().mUsbDeviceConnection), dot(0, 100, 200, 3));
        await("a dot", () -> dots.size() == 1);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, pen));
        idle();
        assertEquals("[init USB, scan start, scan stop, attached /dev/bus/usb/001/004, state 1, state 2, "
                + "detached /dev/bus/usb/001/004, detached /dev/bus/usb/001/002, state 0]", events.toString());
    }

    @Test
    public void initFailsWithoutUsbHost() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", false);
        init(NQPenSDK.CONN_TYPE.USB);
        assertEquals("[init failure 100]", events.toString());
        PenCommUsb.getInstance().unInit();
    }

    @Test
    public void strokeAndBatteryOverUsb() throws Exception {
        ShadowUsbDeviceConnection link = connectPen();
        // Pages 1 to 10 of book 2 get a 1000 by 1500 page, so pen y 200 on page 3 is given as 1500
        // minus 200, which is 1300.
        sdk.addPageSize(1000, 1500, 2, 1, 10);
        send(link, concat(dot(0, 100, 200, 3), dot(1, 130, 240, 3), dot(2, 0, 0, 3)));
        // The down at x 2000, past the page's width of 1000, is reported as dot error 118 instead
        // of a dot, and the dot of type 5 gives 114.
        send(link, concat(dot(0, 2000, 200, 3), dot(5, 1, 1, 3)));
        await("dots", () -> events.contains("dot error 114"));
        assertEquals(Arrays.asList("0 100,1300 p3 b2", "1 130,1260 p3 b2", "2 130,1260 p3 b2"), dots);
        // The first five events are init, scan start, scan stop and states 1 and 2.
        assertEquals("[dot error 118, dot error 114]", events.subList(5, events.size()).toString());

        sdk.requestBatInfo();
        assertArrayEquals(Protocol.P20.COMMAND_BAT_INFO, read(link.getOutgoingDataStream(), 4));
        send(link, reply(0xB1, bytes(0x0E, 0x74)));
        awaitEvent("battery 3.7");
    }

    @Test
    public void cameraImageBuildsFrameAndSavesBmp() throws Exception {
        ShadowUsbDeviceConnection link = connectPen();
        byte[] chunk0 = new byte[64];
        byte[] chunk1 = new byte[64];
        Arrays.fill(chunk0, (byte) 0x40);
        Arrays.fill(chunk1, (byte) 0xC0);
        // the end of a frame whose beginning came before the pen was connected
        send(link, bytes(0xFF, 0xF1, 0, 0));
        send(link, bytes(0xFF, 0xF0, 0, 0));
        send(link, chunk0);
        send(link, chunk1);
        send(link, bytes(0xFF, 0xF1, 0, 0));
        await("a frame", () -> frames.size() == 1);
        byte[] frame = frames.get(0);
        assertEquals(NQPenSDK.IMAGE_SIZE, frame.length);
        // Chunks fill the frame in order, 64 bytes each, so byte 63 is chunk0's last, byte 64 is
        // chunk1's first, and byte 128 is still zero.
        assertEquals(0x40, frame[63]);
        assertEquals((byte) 0xC0, frame[64]);
        assertEquals(0, frame[128]);
        assertTrue(events.containsAll(Arrays.asList("chunk 0", "chunk 1")));

        sdk.saveBmp();
        await("the bmp", () -> events.stream().anyMatch(e -> e.startsWith("saved ")));
        String path = events.stream().filter(e -> e.startsWith("saved ")).findFirst().get().substring(6);
        try (RandomAccessFile bmp = new RandomAccessFile(path, "r")) {
            // The file holds a 14-byte file header, a 40-byte info header, a palette of 256
            // four-byte entries and 192 rows of 192 one-byte pixels; 192 is a multiple of 4, so
            // the rows carry no padding.
            assertEquals(14 + 40 + 1024 + 192 * 192, bmp.length());
            assertEquals('B', bmp.read());
            bmp.seek(28);
            // Offset 28 of the file holds the bits per pixel.
            assertEquals(8, bmp.read());
            // the top row is the file's last: its first pixels are chunk0's
            bmp.seek(bmp.length() - 192);
            assertEquals(0x40, bmp.read());
            // chunk1's bytes start 64 pixels into that row.
            bmp.seek(bmp.length() - 192 + 64);
            assertEquals(0xC0, bmp.read());
        }
    }
}
