/*
 * Runs the pen's GATT link inside a bound service: a client binds, gets this instance from
 * LocalBinder, calls initialize and then connect, and gets every result back as a local broadcast,
 * never as a return value. The callback walks the link through connect, service discovery and
 * turning on TX notifications, and sends each TX notification out as ACTION_DATA_AVAILABLE with
 * the bytes in EXTRA_DATA. Writes all go to the RX characteristic of the current mBluetoothGatt,
 * which connect, close and the error path share. Unbinding closes the link.
 */
package com.valtator.aipen.sdk.comm.bluetooth.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtator.aipen.sdk.comm.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The pen's GATT link over the Nordic UART service. Link events and the pen's notifications go
 * out as the local broadcasts that PenCommBle listens for.
 */
public class BleService extends Service {

    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager in this process,
     * not ones registered through a Context.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String ACTION_GATT_CONN_EXCEPTION = "com.nordicsemi.nrfUART.ACTION_GATT_CONN_EXCEPTION";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";

    /**
     * RX is the characteristic this side writes to, and TX is the one the pen notifies on; CCCD is
     * the standard client configuration descriptor that switches notifications on at the pen.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * mBluetoothGatt is the one live link: connect sets it, close clears it, and the error path
     * clears it only if the failing gatt is still this one.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A non-success status ends this gatt whatever newState says, so an error while
            // connected is reported as ACTION_GATT_CONN_EXCEPTION and not as a disconnect.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtils.e("gatt connection status=" + status);
                broadcast(ACTION_GATT_CONN_EXCEPTION);
                gatt.close();
                // A late error from a gatt that a newer connect has already replaced must not
                // clear the newer link.
                if (gatt == mBluetoothGatt) {
                    mBluetoothGatt = null;
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED);
                // Discovery starts only after a successful connect, and its result comes to
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect only broadcasts; the gatt stays open until the next connect
                // or onUnbind closes it.
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        // Both UART characteristics must be present, or DEVICE_DOES_NOT_SUPPORT_UART is sent and
        // notifications stay off.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_CONN_EXCEPTION);
                return;
            }
            BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
            if (tx == null || service.getCharacteristic(RX_CHAR_UUID) == null) {
                broadcast(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            // Notifications need both steps: the local flag makes Android deliver them, and the
            // CCCD write tells the pen to send them.
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Sent right after the descriptor write is queued; no callback here waits for that
            // write to finish.
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only TX notifications are forwarded, each as one broadcast that carries that
            // notification's bytes.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                LocalBroadcastManager.getInstance(BleService.this).sendBroadcast(intent);
            }
        }
    };

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * When the last client unbinds, the link is closed, so a later bind must call connect again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // Must run before connect, because connect refuses to start while mBluetoothAdapter is
        // null.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts a GATT connection; the result arrives as a broadcast. A connect that cannot start
     * is reported as ACTION_GATT_CONN_EXCEPTION.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            broadcast(ACTION_GATT_CONN_EXCEPTION);
            return false;
        }
        // Any earlier link is closed first, so only one gatt is ever open, and mBluetoothGatt is
        // null if the steps below fail.
        close();
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
            // leaves mBluetoothGatt null, and that is reported just below.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // autoConnect false means a single direct attempt; its outcome reaches
            // onConnectionStateChange.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } catch (IllegalArgumentException e) {
            LogUtils.e("gatt connect failed: " + e.getMessage());
        }
        if (mBluetoothGatt == null) {
            broadcast(ACTION_GATT_CONN_EXCEPTION);
            return false;
        }
        return true;
    }

    /**
     * Only asks for a disconnect; the gatt stays open, and the result arrives as
     * ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * RX is looked up on the current link each time, so a write with no link or before discovery
     * broadcasts DEVICE_DOES_NOT_SUPPORT_UART and returns false.
     */
    private boolean write(byte[] value, int writeType) {
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
        if (rx == null) {
            broadcast(DEVICE_DOES_NOT_SUPPORT_UART);
            return false;
        }
        // The write type is set on the shared characteristic before each write, so OTA and command
        // writes can be mixed and each gets its own type.
        rx.setWriteType(writeType);
        rx.setValue(value);
        // Returns false when Android refuses the write, for example while another GATT operation
        // is still pending.
        return mBluetoothGatt.writeCharacteristic(rx);
    }

    public boolean writeRXCharacteristic(byte[] value) {
        return write(value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * The text goes out as UTF-8 bytes through the normal RX write.
     */
    public boolean writeRXString(String text) {
        return writeRXCharacteristic(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An OTA packet, written without response.
     */
    public boolean writeOTAData(byte[] value) {
        return write(value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * The last packet of an OTA block, written with response.
     */
    public boolean writeOTABlockData(byte[] value) {
        return write(value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
}
