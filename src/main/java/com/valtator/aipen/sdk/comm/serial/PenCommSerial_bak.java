/*
 * Adapts a serial-port library to the pen communication interface. Scanning lists serial device
 * files and reports each one as an NQSerialDevice, connecting opens the chosen file at the
 * configured baud rate, and open results and received bytes are passed on to the listeners.
 * Callers share one instance obtained from getInstance. init must run before connect, because it
 * creates the SerialPortManager and attaches the open and data callbacks, and openSerialPort uses
 * that manager without a null check.
 */
package com.valtator.aipen.sdk.comm.serial;

import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.bean.device.NQSerialDevice;
import com.valtator.aipen.sdk.comm.ConnectState;
import com.valtator.aipen.sdk.comm.DeviceConnectListener;
import com.valtator.aipen.sdk.comm.IPenComm;
import com.valtator.aipen.sdk.comm.ReceiveDataListener;
import com.valtator.aipen.sdk.comm.ScanListener;
import com.valtator.aipen.sdk.comm.utils.BytesConvert;
import com.valtator.aipen.sdk.comm.utils.LogUtils;
import com.kongqw.serialportlibrary.Device;
import com.kongqw.serialportlibrary.SerialPortFinder;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.util.ArrayList;

public class PenCommSerial_bak implements IPenComm {

    public SerialPortManager mSerialPortManager;
    public SerialPortFinder serialPortFinder = new SerialPortFinder();
    public ScanListener mScanListener;
    public DeviceConnectListener mConnectListener;
    public ReceiveDataListener mReceiveDataListener;
    /**
     * volatile together with the locked second check in getInstance makes other threads see a
     * fully constructed instance.
     */
    public volatile static PenCommSerial_bak instance = null;
    public ArrayList<Device> devices;
    public static final String TAG = "PenCommUsb";
    public NQSerialDevice mNqSerialDevice;
    /**
     * Read only when a port is opened, so setBaudRate affects ports opened afterwards, not one
     * already open.
     */
    public int baudRate = 115200;

    public static PenCommSerial_bak getInstance() {
        // The outer test skips the lock once the instance exists. The inner test stops two threads
        // that both passed the first test from each creating one.
        if (null == instance) {
            synchronized (PenCommSerial_bak.class) {
                if (null == instance){
                    instance = new PenCommSerial_bak();
                }
            }
        }
        return instance;
    }

    private void openSerialPort(Device device) {
        mSerialPortManager.openSerialPort(device.getFile(), baudRate);
    }

    private void closeSerialPort() {
        if (null == mSerialPortManager) {
            return;
        }
        mSerialPortManager.closeSerialPort();
    }

    public void setScanListener(ScanListener scanListener) {
        mScanListener = scanListener;
    }

    public void init(DeviceConnectListener deviceConnectListener, ReceiveDataListener receiveDataListener) {
        // A repeated init keeps the existing manager and only replaces the listeners.
        if (mSerialPortManager == null) mSerialPortManager = new SerialPortManager();
        mConnectListener = deviceConnectListener;
        this.mReceiveDataListener = receiveDataListener;
        mSerialPortManager.setOnOpenSerialPortListener(onOpenSerialPortListener);
        mSerialPortManager.setOnSerialPortDataListener(onSerialPortDataListener);
    }

    @Override
    public int startScanDevice() {
        if (devices != null && devices.size() != 0) {
            devices.clear();
        }
        devices = serialPortFinder.getDevices();
        if (devices != null && devices.size() > 0) {
            for (Device device : devices) {
                // Without a scan listener the device list is still refreshed but nothing is
                // reported. The method returns 0 whether or not any device was found.
                if (null != mScanListener) {
                    NQSerialDevice serialDevice = new NQSerialDevice();
                    // The device file's path becomes the device name, and connect later turns that
                    // name back into a File to open.
                    serialDevice.init(device.getFile().getPath(), null);
                    mScanListener.onScanResult(serialDevice);
                }
            }
        }

        return 0;
    }

    @Override
    public void stopScan() {
        //nop
    }

    /**
     * A successful open reports CONNECTED and any failure status reports CLOSED. The File argument
     * is not used.
     */
    public OnOpenSerialPortListener onOpenSerialPortListener = new OnOpenSerialPortListener() {
        @Override
        public void onSuccess(File device) {
            if (null != mConnectListener) {
                mConnectListener.connectState(ConnectState.CONN_STATE_CONNECTED);
            }
        }

        @Override
        public void onFail(File device, Status status) {
            if (null != mConnectListener) {
                mConnectListener.connectState(ConnectState.CONN_STATE_CLOSED);
            }
        }
    };


    public OnSerialPortDataListener onSerialPortDataListener = new OnSerialPortDataListener() {

        @Override
        public void onDataReceived(byte[] bytes) {
            LogUtils.d("串口接收：" + BytesConvert.bytesToHex(bytes));
            if (null != mReceiveDataListener) {
                mReceiveDataListener.receiveData(bytes);
            }
        }

        @Override
        public void onDataSent(byte[] bytes) {
            LogUtils.d("串口发送：" + BytesConvert.bytesToHex(bytes));
        }
    };

    @Override
    public void connect(NQDeviceBase device) {
        // The cast accepts only an NQSerialDevice, and any other NQDeviceBase subtype throws
        // ClassCastException. The device is stored before the port opens, so getConnectedDevice
        // returns it even if opening fails.
        mNqSerialDevice = (NQSerialDevice) device;
        openSerialPort(new Device(new File(mNqSerialDevice.getName())));
    }

    @Override
    public void disconnect() {
        closeSerialPort();
    }

    @Override
    public NQDeviceBase getConnectedDevice() {
        return mNqSerialDevice;
    }


    /*************************************数据交互*************************************************/

    @Override
    public void sendCommand(byte[] data) {
        // The boolean result of sendData is dropped here.
        sendData(data);
    }

    @Override
    public boolean sendOTAData(byte[] data, int otaId) {
        return false;
    }

    @Override
    public void unInit() {
        closeSerialPort();
    }

    public int getBaudRate() {
        return this.baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public boolean sendData(byte[] data) {
        // Returns false before init has created the manager. Otherwise it returns the library's
        // send result.
        if (null == mSerialPortManager) {
            return false;
        }
        return mSerialPortManager.sendBytes(data);
    }
}
