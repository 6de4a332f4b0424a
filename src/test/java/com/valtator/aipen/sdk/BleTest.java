/*
 * Drives NQPenSDK over BLE under Robolectric, with a real BleService behind the system shadows.
 * bindService makes the SDK's bind reach that service, advertise builds the pen's scan results,
 * and connectPen runs init, scan and connect, then gives the new gatt a UART service and reports
 * the connection. notify pushes bytes in as a TX notification, and written reads the bytes the SDK
 * last wrote. Each test then compares the ordered event strings and the dots collected by
 * PenTestBase.
 */
package com.valtator.aipen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valtator.aipen.sdk.bean.device.NQBtDevice;
import com.valtator.aipen.sdk.comm.Protocol;
import com.valtator.aipen.sdk.comm.bluetooth.BtScanLib;
import com.valtator.aipen.sdk.comm.bluetooth.ble.BleService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashSet;

/** Init, scan, connect, dots, pen information, offline notes, remote parsing, OTA writes and
 * paired pens over BLE, through BleService and GATT. */
public class BleTest extends PenTestBase {

    static final String P20_MAC = "C0:11:22:33:44:55";
    /**
     * Manufacturer data that the scan accepts as a pen; the first test checks that getExInfo
     * reports it as hex under key 1234.
     */
    static final byte[] PEN_MARKER = bytes(0x69, 0x40, 0x00, 0x01, 0xB5, 0xA3, 0xF3, 0x93,
            0xE0, 0xA9, 0xE5, 0x0E, 0x24, 0xDC, 0xCA, 0x99);

    BluetoothAdapter adapter;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic tx;
    BluetoothGattCharacteristic rx;

    /**
     * Robolectric creates the service, and the shadow app then hands its LocalBinder to any
     * bindService for BleService; the adapter is enabled so scans are not refused for Bluetooth
     * being off.
     */
    @Before
    public void bindService() {
        // the system's part: binding BleService
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(new Intent(app, BleService.class)));
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
    }

    /** What the pen advertises: its marker in the manufacturer data, or nothing but its name. */
    ScanResult advertise(String mac, String name, boolean marker) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Length 19 covers the type byte, the two id bytes and the 16 marker bytes; the id is sent
        // little-endian, so 0x34, 0x12 becomes key 1234. Without the marker, the record holds only
        // a flags structure and no manufacturer data.
        byte[] record = marker ? concat(bytes(19, 0xFF, 0x34, 0x12), PEN_MARKER) : bytes(2, 0x01, 0x06);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -40, 0);
    }

    /** init, scan, connect: the pen with this name and MAC ends up connected. */
    NQBtDevice connectPen(String mac, String name) {
        init(NQPenSDK.CONN_TYPE.BLE);
        // the scanner's shadow hands its results to each scan that starts
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertise(mac, name, true));
        sdk.startScanDevice();
        NQBtDevice pen = (NQBtDevice) found.stream()
                .filter(d -> mac.equals(((NQBtDevice) d).getMac())).findFirst().get();
        sdk.connect(pen);

        // The shadow keeps each gatt that connectGatt made for this device; the first one is the
        // one BleService.connect opened.
        gatt = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().get(0);
        // The fake service uses BleService's own UUIDs, and TX carries the CCCD, so
        // onServicesDiscovered finds RX and TX and writes the notification descriptor.
        BluetoothGattService uart = new BluetoothGattService(BleService.RX_SERVICE_UUID, 0);
        rx = new BluetoothGattCharacteristic(BleService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(BleService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(BleService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(uart);
        shadowGatt.allowCharacteristicNotification(tx);
        // Reporting the connection starts BleService's chain of connected, discovery and
        // notification setup; idle then runs the main looper so the broadcasts reach the SDK
        // before the pen is returned.
        shadowGatt.notifyConnection(mac);
        idle();
        return pen;
    }

    void notify(byte[] value) {
        // BleService reads characteristic.getValue(), so the value must be set on tx before the
        // callback runs.
        tx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, value);
        idle();
    }

    byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * The name filter P20|60WS keeps the pen with the marker and the 60WS pen without it, and
     * drops Headset. A second start while scanning reports error 101.
     */
    @Test
    public void initScanConnectAndDisconnect() {
        init(NQPenSDK.CONN_TYPE.BLE);
        assertEquals("[init BLE]", events.toString());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertise(P20_MAC, "P20-A1", true));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertise("C0:11:22:33:44:66", "60WS-7", false));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertise("C0:11:22:33:44:77", "Headset", false));
        sdk.setBtScannerFilterValue("P20|60WS");
        assertEquals(0, sdk.startScanDevice());
        assertTrue(sdk.isScanning());
        sdk.startScanDevice();
        assertTrue(events.contains("scan error 101"));
        assertEquals(2, found.size());
        // Sorting by name in descending order puts P20-A1 first.
        found.sort((a, b) -> ((NQBtDevice) b).getName().compareTo(((NQBtDevice) a).getName()));
        NQBtDevice pen = (NQBtDevice) found.get(0);
        assertEquals("P20-A1", pen.getName());
        assertEquals(P20_MAC, pen.getMac());
        assertEquals("spp", pen.getType());
        assertEquals("key=1234, value=" + com.valtator.aipen.sdk.comm.utils.BytesConvert.bytesToHex(PEN_MARKER),
                pen.getExInfo());
        assertEquals("60WS-7", ((NQBtDevice) found.get(1)).getName());
        sdk.stopScan();
        assertTrue(!sdk.isScanning() && events.contains("scan stop"));
        // Released so that connectPen starts again from a fresh init.
        sdk.release();

        found.clear();
        events.clear();
        NQBtDevice connected = connectPen(P20_MAC, "P20-A1");
        // Only the connected state 2 follows the scan events, and the P20 name selects the P20
        // protocol.
        assertEquals("[init BLE, scan start, scan stop, state 2]", events.toString());
        assertEquals(2, sdk.getConnState());
        assertEquals(connected, sdk.getConnectedDevice());
        assertEquals("P20", sdk.mPenFunction.getProjectCode());

        sdk.disconnect();
        idle();
        assertTrue(events.contains("state 0"));
        assertNull(sdk.getConnectedDevice());
    }

    @Test
    public void scanRefusedWithoutLocationPermissionOrBluetooth() {
        init(NQPenSDK.CONN_TYPE.BLE);
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        sdk.startScanDevice();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter.disable();
        sdk.startScanDevice();
        assertEquals("[init BLE, scan error 105, scan error 106]", events.toString());
        assertTrue(!sdk.isScanning());
    }

    @Test
    public void strokeFromP20PenReachesDotListener() {
        connectPen(P20_MAC, "P20-A1");
        notify(concat(dot(0, 100, 200, 5), dot(1, 110, 210, 5)));
        notify(dot(2, 0, 0, 5));
        assertEquals(Arrays.asList("0 100,2091 p5 b1", "1 110,2081 p5 b1", "2 110,2081 p5 b1"), dots);
    }

    @Test
    public void qpenChosenByNameOrByMacParsesFrames() {
        connectPen("C0:11:22:33:44:88", "60WS-QPEN");
        assertEquals("QPEN", sdk.mPenFunction.getProjectCode());
        byte[] frame = qpen(0x0001, concat(qdot(0, 100, 200, 7), qdot(1, 120, 220, 7), qdot(2, 0, 0, 7)));
        notify(Arrays.copyOfRange(frame, 0, 9));
        assertTrue(dots.isEmpty());
        notify(Arrays.copyOfRange(frame, 9, frame.length));
        assertEquals(Arrays.asList("0 100,200 p7 b1", "1 120,220 p7 b1", "2 120,220 p7 b1"), dots);

        byte[] bad = qpen(0x0001, qdot(2, 0, 0, 7));
        // One flipped bit near the end of the frame adds only dot error 115 after the four connect
        // events.
        bad[bad.length - 3] ^= 1;
        notify(bad);
        assertEquals("[dot error 115]", events.subList(4, events.size()).toString());
        sdk.release();

        // P20 by name, QPen by MAC (FC:..:..:60:..:..): P20 protocol, QPen frames
        events.clear();
        dots.clear();
        found.clear();
        // release dropped the binding setup, so it is redone before the second pen.
        bindService();
        // With a P20 name, the project code is P20 although the MAC matches QPen; QPen frames are
        // still read, the first dot gets the P20 y mapping, and the type 3 dot is reported as
        // error 114.
        connectPen("FC:12:34:60:AB:CD", "P20-B2");
        assertEquals("P20", sdk.mPenFunction.getProjectCode());
        notify(qpen(0x0001, concat(qdot(0, 100, 200, 7), qdot(3, 1, 1, 7))));
        assertEquals(Arrays.asList("0 100,2091 p7 b1"), dots);
        assertTrue(events.contains("dot error 114"));
    }

    @Test
    public void penInformationRepliesReachMsgListener() {
        connectPen(P20_MAC, "P20-A1");
        sdk.requestFirWareVersion();
        assertArrayEquals(Protocol.P20.COMMAND_FW_VER, written());
        notify(reply(0xA5, ascii("V1.0.3")));
        sdk.requestBatInfo();
        assertArrayEquals(Protocol.P20.COMMAND_BAT_INFO, written());
        notify(reply(0xB1, bytes(0x0F, 0x14)));
        sdk.readDeviceSerialNumber();
        assertArrayEquals(Protocol.P20.COMMAND_READ_DEVICE_SN, written());
        notify(concat(bytes(0xFF, 0xFC, 0x00, 6), ascii("SN0042")));
        sdk.getFlashUsedAmount();
        assertArrayEquals(Protocol.P20.COMMAND_READ_OFFLINE_DATA_LENGTH, written());
        sdk.editBleDeviceName("MyPen");
        assertArrayEquals(ascii("AT+SNAM+MyPen"), written());
        notify(ascii("+SNAM:MyPen"));
        sdk.requestBleDeviceVersion();
        assertArrayEquals(ascii("AT+GVER"), written());
        notify(ascii("+GVER:BLE-2.1\r\n"));
        assertEquals("[init BLE, scan start, scan stop, state 2, fw V1.0.3, battery 3.9, sn SN0042, name MyPen, "
                + "ble version BLE-2.1]", events.toString());
    }

    @Test
    public void qpenFlashAmountAndOfflineNotes() {
        connectPen("C0:11:22:33:44:88", "60WS-QPEN");
        sdk.getFlashUsedAmount();
        assertArrayEquals(Protocol.QPen.getFlashUsedAmount(), written());
        notify(qpen(0x0008, bytes(0, 0, 0x01, 0x00)));
        sdk.requestOfflineDataLength();
        notify(qpen(0x0008, bytes(0, 0, 0, 24)));
        sdk.requestOfflineDataWithRange(0, 24);
        assertArrayEquals(Protocol.QPen.requestOfflineDataWithRange(0, 24), written());
        notify(qpen(0x0009, bytes(0, 0, 0, 24)));
        notify(qpen(0x0009, concat(qdot(0, 10, 20, 3), qdot(1, 12, 22, 3), qdot(2, 0, 0, 3))));
        notify(qpen(0x0009, new byte[0]));
        sdk.requestDeleteOfflineData();
        assertArrayEquals(Protocol.QPen.delOfflineData(), written());
        notify(qpen(0x0007, new byte[0]));
        assertEquals("[init BLE, scan start, scan stop, state 2, flash 256, offline length 24, sync start 24, "
                + "progress 24, sync stop, deleted]", events.toString());
        assertEquals(3, offlineDots.size());
        assertEquals(12, offlineDots.get(1).x);
        assertTrue(dots.isEmpty());
    }

    @Test
    public void p20OfflineNotes() {
        connectPen(P20_MAC, "P20-A1");
        sdk.requestOfflineDataLength();
        assertArrayEquals(Protocol.P20.COMMAND_READ_OFFLINE_DATA_LENGTH, written());
        notify(reply(0xA4, bytes(0, 0, 0, 33)));
        sdk.requestOfflineDataWithRange(0, 33);
        assertArrayEquals(Protocol.P20.COMMAND_GET_OFFLINE_DATA, written());
        notify(reply(0xA1, bytes(0, 0, 0, 33)));
        notify(concat(dot(0, 10, 20, 3), dot(1, 12, 22, 3)));
        notify(dot(2, 0, 0, 3));
        notify(reply(0xA1, new byte[0]));
        notify(dot(0, 50, 60, 3));
        sdk.requestDeleteOfflineData();
        assertArrayEquals(Protocol.P20.COMMAND_DELETE_OFFLINE_DATA, written());
        notify(reply(0xA2, new byte[0]));
        assertEquals("[init BLE, scan start, scan stop, state 2, offline length 33, sync start 33, progress 11, "
                + "progress 22, progress 33, sync stop, deleted]", events.toString());
        assertEquals(3, offlineDots.size());
        assertEquals(1, dots.size());
    }

    @Test
    public void remoteModeHandsBytesOnAndLocalLibParsesThem() {
        connectPen(P20_MAC, "P20-A1");
        sdk.setRemoteParse(true);
        sdk.setIRemoteCommunicate(remoteListener);
        byte[] packet = dot(0, 100, 200, 5);
        notify(packet);
        assertEquals("[106:FFFA00006400C800000005]", remote.toString());
        assertTrue(dots.isEmpty());
        sdk.parseByLocalLib(packet, NQPenSDK.PROTOCOL_P20, false);
        sdk.parseByLocalLib(qpen(0x0001, qdot(1, 104, 200, 5)), NQPenSDK.PROTOCOL_QPEN, false);
        sdk.parseByLocalLib(packet, (byte) 99, false);
        assertEquals(Arrays.asList("0 100,2091 p5 b1", "1 104,2091 p5 b1"), dots);
    }

    @Test
    public void otaDataOverTheConnectedLink() {
        assertFalse(new PenFunctionImpl().sendOTAData(bytes(1), 0));
        connectPen(P20_MAC, "P20-A1");
        assertTrue(sdk.mPenFunction.sendOTAData(bytes(1, 2, 3), 0));
        assertArrayEquals(bytes(1, 2, 3), written());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, rx.getWriteType());
        assertTrue(sdk.mPenFunction.sendOTAData(bytes(4), 1));
        assertArrayEquals(bytes(4), written());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, rx.getWriteType());
    }

    @Test
    public void pairedPens() {
        init(NQPenSDK.CONN_TYPE.BLE);
        BtScanLib scanLib = BtScanLib.getInstance();
        assertNull(scanLib.getBtDevices());
        BluetoothDevice first = adapter.getRemoteDevice("C0:11:22:33:44:01");
        BluetoothDevice second = adapter.getRemoteDevice("C0:11:22:33:44:02");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(scanLib.getBtDevices()));
        assertEquals(first, sdk.getRemoteDevice("C0:11:22:33:44:01"));
        assertNull(sdk.getRemoteDevice(null));
        assertTrue(scanLib.removeBond("C0:11:22:33:44:01"));

        scanLib.fromOnPause();
        sdk.startScanDevice();
        scanLib.fromOnPause();
        assertFalse(sdk.isScanning());
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(scanLib.getBtDevices());
        assertEquals("[init BLE, scan start, scan stop, scan error 105]", events.toString());
    }
}
