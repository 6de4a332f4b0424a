/*
 * Links an app to a pen over Bluetooth LE by binding to BleService and turning its local
 * broadcasts into listener callbacks. init stores the application context and both listeners, then
 * binds the service and registers the receiver. mBleService is only set later, in
 * onServiceConnected, so connect, sendMessage, sendCommand and sendOTAData return early until the
 * binding completes. Received bytes go from ACTION_DATA_AVAILABLE broadcasts to
 * mReceiveDataListener, and link changes go to mConnectListener. Scanning is handed to the
 * BtScanLib singleton, and unInit undoes what init set up.
 */
package com.valtator.aipen.sdk.comm.bluetooth.ble;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valtator.aipen.sdk.ErrorCode;
import com.valtator.aipen.sdk.bean.device.NQBtDevice;
import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.comm.ConnectState;
import com.valtator.aipen.sdk.comm.DeviceConnectListener;
import com.valtator.aipen.sdk.comm.IPenComm;
import com.valtator.aipen.sdk.comm.ReceiveDataListener;
import com.valtator.aipen.sdk.comm.bean.MessageBean;
import com.valtator.aipen.sdk.comm.bluetooth.BtScanLib;
import com.valtator.aipen.sdk.comm.utils.LogUtils;
import com.valtator.aipen.sdk.comm.utils.TypeConversion;

public class PenCommBle implements IPenComm {
    public static final String TAG = "PenCommBle";
    public Context mContext;
    public NQBtDevice mCurBleDevice;
    public BleService mBleService;
    public DeviceConnectListener mConnectListener;
    public ReceiveDataListener mReceiveDataListener;
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, not a half-built one.
     */
    public static volatile PenCommBle instance;
    /**
     * Passed unchanged to BtScanLib.scanDevices by startScanDevice.
     */
    public final int SCAN_TIME_OUT = 30000;

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls cheap, and the
     * second check inside the lock stops two racing threads from each creating an instance.
     */
    public static PenCommBle getInstance() {
        if (instance == null) {
            synchronized (PenCommBle.class) {
                if (instance == null) {
                    instance = new PenCommBle();
                }
            }
        }
        return instance;
    }

    public boolean init(Context context, DeviceConnectListener deviceConnectListener, ReceiveDataListener receiveDataListener) {
        // Keeping the application context means this long-lived singleton holds no shorter-lived
        // context such as an Activity.
        this.mContext = context.getApplicationContext();
        this.mConnectListener = deviceConnectListener;
        this.mReceiveDataListener = receiveDataListener;
        // True only means the bind was requested; the service is not usable until
        // onServiceConnected runs.
        return serviceInit();
    }

    @Override
    public void unInit() {
        serviceUnInit();
    }

    private boolean serviceInit() {
        if (mContext != null) {
            Intent bindIntent = new Intent(mContext, BleService.class);
            // BIND_AUTO_CREATE starts the service if needed; the binder arrives asynchronously
            // through mServiceConnection.
            mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(BLEStatusChangeReceiver, makeGattUpdateIntentFilter());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disconnects the link before unbinding. It clears mBleService so later sends and connects
     * return early. It skips unbind and unregister when init never stored a context.
     */
    public void serviceUnInit() {
        if (mBleService != null) {
            mBleService.disconnect();
            mBleService = null;
        }
        if (mContext != null) {
            mContext.unbindService(mServiceConnection);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(BLEStatusChangeReceiver);
        }
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleService.DEVICE_DOES_NOT_SUPPORT_UART);
        intentFilter.addAction(BleService.ACTION_GATT_CONN_EXCEPTION);
        intentFilter.setPriority(1100);
        return intentFilter;
    }

    public final BroadcastReceiver BLEStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every branch only forwards to listeners or clears state; the listeners may be null,
            // so each call is guarded.
            if (action.equals(BleService.ACTION_GATT_CONNECTED)) {
                if (mConnectListener != null) {
                    mConnectListener.connectState(ConnectState.CONN_STATE_CONNECTED);
                }
            } else if (action.equals(BleService.ACTION_GATT_DISCONNECTED)) {
                if (mConnectListener != null) {
                    mConnectListener.connectState(ConnectState.CONN_STATE_CLOSED);
                }
                // Cleared so getConnectedDevice returns null once the link drops.
                mCurBleDevice = null;
            } else if (action.equals(BleService.ACTION_GATT_SERVICES_DISCOVERED)) {

            } else if (action.equals(BleService.ACTION_DATA_AVAILABLE)) {
                // getByteArrayExtra yields null when the extra is absent, and that null is
                // forwarded to the listener unchanged.
                byte[] bytes = intent.getByteArrayExtra(BleService.EXTRA_DATA);
                if (mReceiveDataListener != null) {
                    mReceiveDataListener.receiveData(bytes);
                }
            } else if (action.equals(BleService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                // A device without the UART service is dropped rather than reported as an error
                // here.
                if (mBleService != null) {
                    mBleService.disconnect();
                }
            } else if (action.equals(BleService.ACTION_GATT_CONN_EXCEPTION)) {
                // The device is forgotten before the listener hears of the failure, so a listener
                // calling getConnectedDevice sees null.
                mCurBleDevice = null;
                if (mConnectListener != null) {
                    mConnectListener.receiveException(ErrorCode.ERR_CONN_CONNECT, "action_gatt_conn_exception");
                }
            }
        }
    };

    public final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            BleService.LocalBinder localBinder = (BleService.LocalBinder) rawBinder;
            if (localBinder != null) {
                mBleService = localBinder.getService();
                // A failed initialize is only logged; mBleService stays set, so later calls still
                // reach the uninitialized service.
                if (mBleService != null && !mBleService.initialize()) {
                    LogUtils.e("Unable to initialize Bluetooth");
                }
            } else {
                if (mConnectListener != null) {
                    LogUtils.e("ServiceConnection localBinder is null");
                    mConnectListener.receiveException(ErrorCode.ERR_CONN_CONNECT, "ServiceConnection localBinder is null");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Fires when the service's process goes away; the stale reference is dropped so
            // callers stop using it.
            if (mBleService != null) {
                mBleService.disconnect();
                mBleService = null;
            }
        }
    };

    /**
     * Chooses the write by msg.mTYPE. STRING and CHAR both go through writeRXString, CHAR after
     * String.valueOf. BYTE writes msg.bytes raw. Exceptions are logged and swallowed, so the
     * caller gets no failure signal.
     */
    public void sendMessage(MessageBean msg) {
        if (mBleService == null) {
            LogUtils.d(TAG, "sendMessage error : mBleService == null");
            return;
        }

        if (MessageBean.TYPE.STRING == msg.mTYPE) {
            try {
                mBleService.writeRXString(msg.text);
            } catch (Exception e) {
                LogUtils.d(TAG, "send string message: " + msg.text + ", e:" + e.getLocalizedMessage());
            }
        } else if (MessageBean.TYPE.CHAR == msg.mTYPE) {
            try {
                mBleService.writeRXString(String.valueOf(msg.data));
            } catch (Exception e) {
                LogUtils.d(TAG, "send char message: " + String.valueOf(msg.data) + ", e:" + e.getLocalizedMessage());
            }

        } else if (MessageBean.TYPE.BYTE == msg.mTYPE) {
            try {
                mBleService.writeRXCharacteristic(msg.bytes);
            } catch (Exception e) {
                LogUtils.d(TAG, "send byte message: " + TypeConversion.byte2hex(msg.bytes) + ", e:" + e.getLocalizedMessage());
            }

        }
    }

    @Override
    public int startScanDevice() {
        // The scan's int result from BtScanLib is passed straight back to the caller.
        return BtScanLib.getInstance().scanDevices(SCAN_TIME_OUT);
    }

    @Override
    public void stopScan() {
        BtScanLib.getInstance().stopScanDevices();
    }

    @Override
    public void connect(NQDeviceBase device) {
        if (mBleService == null) {
            return;
        }
        // Assigned before the null check, so passing null clears the remembered device. A device
        // that is not an NQBtDevice fails the cast with ClassCastException.
        mCurBleDevice = (NQBtDevice) device;
        if (mCurBleDevice == null || mCurBleDevice.getMac() == null) {
            return;
        }
        // Any running scan is stopped before the connect request is issued.
        if (BtScanLib.getInstance().isScanning()) {
            BtScanLib.getInstance().stopScanDevices();
        }
        mBleService.connect(mCurBleDevice.getMac());
    }

    @Override
    public void disconnect() {
        if (mBleService != null) {
            mBleService.disconnect();
        }
    }

    @Override
    public NQDeviceBase getConnectedDevice() {
        return mCurBleDevice;
    }

    @Override
    public void sendCommand(byte[] command) {
        if (mBleService != null) {
            mBleService.writeRXCharacteristic(command);
        }
    }

    @Override
    public boolean sendOTAData(byte[] data, int otaId) {
        if (mBleService != null) {
            // otaId 0 writes plain OTA data, anything else writes block data
            if (otaId == 0) {
                return mBleService.writeOTAData(data);
            } else {
                return mBleService.writeOTABlockData(data);
            }
        }
        // False when no service is bound, the same result a failed write can give.
        return false;
    }
}
