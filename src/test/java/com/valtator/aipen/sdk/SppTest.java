/*
 * Runs the SDK over an RFCOMM socket shadowed by Robolectric. The SPP transport connects a device
 * that is found by a BLE scan and lists PenCommSpp.DEVICE_UUID. The test feeds pen bytes into the
 * socket's input pipe and reads requests from its output sink. connectPen sets up each link and
 * keeps its shadow in socket, and send waits until the SDK has drained each write. After each
 * test, disconnectPen closes the pen's end once the SDK has let go of its own.
 */
package com.valtator.aipen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.valtator.aipen.sdk.comm.Protocol;
import com.valtator.aipen.sdk.comm.bluetooth.spp.PenCommSpp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Locale;

/** Init, scan, connect, dots and pen information over an SPP (RFCOMM) link. */
public class SppTest extends PenTestBase {

    /**
     * Hardware address of the remote device that the SPP tests scan for and connect to.
     */
    static final String MAC = "C0:11:22:33:44:99";

    /**
     * Shadow of the socket opened by the last connect; it has to be fetched again after the SDK
     * reconnects on a new socket.
     */
    ShadowBluetoothSocket socket;

    void connectPen() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("60WS-SPP");
        shadowOf(device).setUuids(new ParcelUuid[] {PenCommSpp.DEVICE_UUID});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(bytes(2, 0x01, 0x06)), -50, 0));
        init(NQPenSDK.CONN_TYPE.SPP);
        sdk.startScanDevice();
        sdk.connect(found.get(0));
        awaitEvent("state 2");
        socket = shadowOf(PenCommSpp.getInstance().bluetoothSocket);
    }

    /**
     * The SDK disconnects; once it has closed its end, the pen hangs up, so that the SDK's read
     * ends and its disconnect can return.
     */
    @After
    public void disconnectPen() throws InterruptedException {
        PenCommSpp spp = PenCommSpp.getInstance();
        // There is nothing to hang up when no socket was opened or the link is already down, as
        // after the first test's own call.
        if (spp.bluetoothSocket == null || sdk.getConnState() != 2) {
            return;
        }
        PipedOutputStream pen = shadowOf(spp.bluetoothSocket).getInputStreamFeeder();
        Thread hangUp = new Thread(() -> {
            try {
                // Polls every 10 ms until the SDK sets inputStream to null, then closes the pen's
                // end so the SDK's blocked read returns.
                while (spp.inputStream != null) {
                    Thread.sleep(10);
                }
                pen.close();
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        hangUp.start();
        sdk.disconnect();
        // Waiting here keeps the next test from starting while the poll still runs.
        hangUp.join();
    }

    /** The pen sends one packet; the next waits until the SDK has read it. */
    void send(byte[] packet) throws IOException {
        socket.getInputStreamFeeder().write(packet);
        await("the SDK's read", () -> {
            try {
                return PenCommSpp.getInstance().inputStream.available() == 0;
            } catch (IOException e) {
                // A closed stream counts as read.
                return true;
            }
        });
    }

    @Test
    public void sppPenConnectsStrokesAnswersAndDisconnects() throws Exception {
        connectPen();
        assertSame(found.get(0), sdk.getConnectedDevice());
        assertEquals("P11", sdk.mPenFunction.getProjectCode());
        // Each packet is a 20-byte read of its own; y comes back mirrored as on the serial link,
        // with 200 given as 2091.
        send(pad(dot(0, 100, 200, 2), 20));
        send(pad(dot(1, 102, 203, 2), 20));
        send(pad(dot(2, 0, 0, 2), 20));
        await("three dots", () -> dots.size() == 3);
        assertEquals(Arrays.asList("0 100,2091 p2 b1", "1 102,2088 p2 b1", "2 102,2088 p2 b1"), dots);

        Locale locale = Locale.getDefault();
        // Under a German locale the default decimal sign is a comma, so the expected 4.0 shows
        // that the battery text does not pick it up.
        Locale.setDefault(Locale.GERMANY);
        try {
            sdk.requestBatInfo();
            assertArrayEquals(Protocol.P20.COMMAND_BAT_INFO, read(socket.getOutputStreamSink(), 4));
            send(pad(reply(0xB1, bytes(0x0F, 0xA0)), 7));
            // 0x0FA0 is 4000 and shows as 4.0, just as 0x0E74, which is 3700, shows as 3.7 below.
            awaitEvent("battery 4.0");
        } finally {
            Locale.setDefault(locale);
        }
        // a read that holds a dot and a reply together
        send(concat(dot(0, 300, 300, 2), reply(0xB1, bytes(0x0E, 0x74))));
        awaitEvent("battery 3.7");
        assertEquals("0 300,1991 p2 b1", dots.get(3));

        disconnectPen();
        assertEquals("[init SPP, scan start, state 2, battery 4.0, battery 3.7, state 0]", events.toString());
        // After disconnect, OTA data is no longer sent.
        assertFalse(sdk.mPenFunction.sendOTAData(bytes(1), 0));
    }

    @Test
    public void lostLinkConnectsAgainOnANewSocket() throws Exception {
        connectPen();
        BluetoothSocket lost = PenCommSpp.getInstance().bluetoothSocket;
        socket.getInputStreamFeeder().close();
        // Closing the pen's end breaks the link. The SDK must report link error 0 after some
        // earlier event, then state 2 again on a different socket.
        await("state 2 on a new socket", () -> PenCommSpp.getInstance().bluetoothSocket != lost
                && events.indexOf("link error 0") > 0 && events.lastIndexOf("state 2") > events.indexOf("link error 0"));
        socket = shadowOf(PenCommSpp.getInstance().bluetoothSocket);
        send(pad(dot(0, 100, 200, 2), 20));
        await("a dot", () -> dots.size() == 1);
    }

    @Test
    public void mcuAndSdkVersions() throws Exception {
        assertEquals(BuildConfig.VERSION_NAME, sdk.requestSdkVersion());
        // Before any pen is connected the MCU version is empty, while the SDK version needs no
        // connection.
        assertEquals("", sdk.requestMcuVersion());
        connectPen();
        sdk.requestMcuVersion();
        assertArrayEquals(Protocol.P20.COMMAND_READ_MCU_VERSION, read(socket.getOutputStreamSink(), 4));
        send(pad(reply(0xA6, ascii("M2.0.1")), 20));
        awaitEvent("mcu M2.0.1");
        assertEquals(BuildConfig.VERSION_NAME, sdk.requestSdkVersion());
    }
}
