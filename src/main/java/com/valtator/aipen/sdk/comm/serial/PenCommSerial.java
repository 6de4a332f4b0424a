/*
 * Drives a USB-to-serial pen adapter through the usb-serial library. Scanning lists the attached
 * USB devices and keeps one whose vendor and product IDs match, then reports each serial driver
 * the prober finds to the scan listener as an NQSerialDevice. connect takes one of those results,
 * checks or requests USB permission, opens the driver's first port and hands it to a
 * MySerialInputOutputManager run on a single-thread executor, whose callbacks pass received bytes
 * to the receive listener. init must run first, because it sets the context, UsbManager and
 * listeners that the other methods read. The port, driver, executor and device are shared fields
 * that connect, both broadcast receivers and closeSerialPort read and change.
 */
package com.valtator.aipen.sdk.comm.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.valtator.aipen.sdk.ErrorCode;
import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.bean.device.NQSerialDevice;
import com.valtator.aipen.sdk.comm.ConnectState;
import com.valtator.aipen.sdk.comm.DeviceConnectListener;
import com.valtator.aipen.sdk.comm.IPenComm;
import com.valtator.aipen.sdk.comm.ReceiveDataListener;
import com.valtator.aipen.sdk.comm.ScanListener;
import com.valtator.aipen.sdk.comm.utils.BytesConvert;
import com.valtator.aipen.sdk.comm.utils.LogUtils;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 串口send/receive manager
 */
public class PenCommSerial implements IPenComm {

    // 获得权限广播
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String TAG = "PenCommUsb";

    /**
     * Read by openSerialPort together with 8 data bits, one stop bit and no parity, so changing it
     * only affects ports opened afterwards.
     */
    public int baudRate = 115200;

    public Context mContext;
    public UsbManager mUsbManager;
    // vid: 1027    pid: 24577
    public final char mVid = 0x0403;
    /**
     * Held as char, so scanDevices compares both IDs with getVendorId and getProductId after
     * widening to int; a device matches only when both are equal.
     */
    public final char mPid = 0x6001;
    public ScanListener mScanListener;
    public DeviceConnectListener mConnectListener;
    /**
     * Set by scanDevices on an ID match and overwritten by every attach or detach broadcast;
     * startScanDevice runs findDevice only while this is non-null.
     */
    public UsbDevice mDevice;
    public ExecutorService mExecutor;

    public List<UsbSerialDriver> availableDrivers;
    public UsbSerialDriver driver;
    public UsbDeviceConnection connection;
    public UsbSerialPort sPort;

    /**
     * A new manager is created on each successful connect; sendData writes only while this is
     * non-null.
     */
    public MySerialInputOutputManager mSerialIoManager;

    public  ReceiveDataListener mReceiveDataListener;

    public NQSerialDevice mNqSerialDevice;

    public static volatile  PenCommSerial instance;


    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that read it without locking. The constructor is public, so instances can also be
     * made directly.
     */
    public static PenCommSerial getInstance(){
        if(instance == null){
            synchronized (PenCommSerial.class) {
                if(instance == null){
                    instance = new PenCommSerial();
                }
            }

        }
        return instance;
    }

    public PenCommSerial(){
    }
    public void setScanListener(ScanListener scanListener){
        mScanListener = scanListener;
    }

    public void init(Context context, DeviceConnectListener listener, ReceiveDataListener receiveDataListener){
        // The application context is used so that the registered receivers are not tied to the
        // caller's activity; scanDevices, connect, checkDevicePermission and unInit all rely on
        // the context and UsbManager set here.
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mConnectListener = listener;
        mReceiveDataListener = receiveDataListener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The attach/detach receiver is registered on every call to init, and unregistered in
        // unInit.
        mContext.registerReceiver(receiver, filter);

        // closeSerialPort shuts this executor down and nulls it, and connect then makes a new one.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int startScanDevice() {
        LogUtils.d("startScanDevice serial device");
        // The result of scanDevices is ignored and 0 is always returned. mDevice may still hold a
        // device from an earlier scan or broadcast, in which case findDevice runs even if this
        // scan matched nothing.
        scanDevices();
        //找到目标设备后，查找串口驱动
        if (mDevice != null) {
            findDevice();
        }
        return 0;
    }

    /**
     * Left empty: scanDevices and findDevice both run to completion inside startScanDevice.
     */
    @Override
    public void stopScan() {

    }

    @Override
    public void connect(NQDeviceBase nqDeviceBase) {
        try {
            // A result that is not an NQSerialDevice throws ClassCastException here, which the
            // catch turns into receiveException(-1, "connect exception").
            mNqSerialDevice = (NQSerialDevice) nqDeviceBase;
            // Permission is checked on the device passed in; without it nothing is opened.
            boolean hasPermission = checkDevicePermission(mNqSerialDevice.getSerialDriver().getDevice());
            LogUtils.i("device connect  hasPermission=" + hasPermission);
            // When permission is not held, checkDevicePermission has started an asynchronous
            // request. A grant only reruns findDevice, so the caller has to call connect again
            // with the reported device.
            if (hasPermission) {
                driver = mNqSerialDevice.getSerialDriver();
                connection = mUsbManager.openDevice(driver.getDevice());
                LogUtils.i("open device connection=" + connection);
                if (connection == null) {
                    //UsbPermission unknown or app does not have permission
                    return;
                }
                sPort = openSerialPort(driver, connection);
                if(sPort != null){
                    LogUtils.i("open SerialPort  sPort="+sPort.getPortNumber());
                    // The manager calls back through mListener, which forwards data to
                    // mReceiveDataListener and closes the port on a run error.
                    mSerialIoManager = new MySerialInputOutputManager(sPort, mListener);
                    mSerialIoManager.setReadTimeout(100);
                    mSerialIoManager.setWriteTimeout(100);
                    // The I/O manager runs on the single executor thread. Disconnect and unInit
                    // shut that executor down, so a later connect makes a new one.
                    if (mExecutor == null) {
                        mExecutor = Executors.newSingleThreadExecutor();
                    }
                    mExecutor.submit(mSerialIoManager);
                }
            }else{
                LogUtils.e("open device fail, no permission");
            }
        }catch (Exception e){
            LogUtils.e(" connect exception"+e.getMessage());
            if (mConnectListener != null) {
                mConnectListener.receiveException(-1, "connect exception");
            }
        }

    }

    @Override
    public void disconnect() {
        // Stops the manager and the executor and reports CONN_STATE_CLOSED; mNqSerialDevice keeps
        // its value, so getConnectedDevice still returns the last device.
        closeSerialPort();
    }

    @Override
    public NQDeviceBase getConnectedDevice() {
        return mNqSerialDevice;
    }

    @Override
    public void sendCommand(byte[] cmd) {
        // Goes through sendData, so the bytes are dropped without notice until a connect has
        // created an I/O manager.
        sendData(cmd);
    }

    @Override
    public boolean sendOTAData(byte[] ota, int otaId) {
        // OTA data is not sent over the serial link; every call returns false.
        return false;
    }

    @Override
    public void unInit() {
        // closeSerialPort reports CONN_STATE_CLOSED even when nothing was connected. Calling this
        // before init fails, since mContext is then null.
        closeSerialPort();
        mContext.unregisterReceiver(receiver);
    }

    /**
     * Set to -1 at the start of each scan, to an ErrorCode value on an early exit or a mismatched
     * device, and back to 0 after the loop, so a mismatch reaches only the scan listener and not
     * the return value.
     */
    public int mErrorCode = 0;  // 0 is good
    // Returns 0 on success, 109 if the UsbManager is null and 110 if no device is attached.
    public int scanDevices() {
        mErrorCode = -1;
        if (mUsbManager == null) {
            LogUtils.d("mUsbManager is null");
            mErrorCode = ErrorCode.ERR_USB_MANAGER_IS_NULL;
            return mErrorCode;
        }
        // Get the list of attached devices
        HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
        // onScanStart and onScanStop are not called on these early returns, so the scan listener
        // gets no callbacks when no device is attached.
        if (devices == null || devices.isEmpty()) {
            LogUtils.d("device is empty");
            mErrorCode = ErrorCode.ERR_DEVICE_LIST_IS_NULL;
            return mErrorCode;
        }
        if (null != mScanListener) {
            mScanListener.onScanStart();
        }
        Iterator<UsbDevice> iterator = devices.values().iterator();
        UsbDevice device;
        // The builder is shared across loop passes, so each log line also repeats the text of the
        // devices logged before it.
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {  // 可以找到多个 usb 设备
            device = iterator.next();
            // Only this branch logs the serial number and version, which need API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.append("3-")
                        .append("UsbDevice Name=")
                        .append(device.getDeviceName())
                        .append(", DeviceID=")
                        .append(device.getDeviceId())
                        .append(", SerialNumber=")
                        .append(device.getSerialNumber())
                        .append(", Version=")
                        .append(device.getVersion())  //note: sdk 23 before don't have this method
                        .append(", VendorId=")
                        .append(device.getVendorId())
                        .append(", ProductId=")
                        .append(device.getProductId());
            } else {
                builder.append("3-")
                        .append("UsbDevice Name=")
                        .append(device.getDeviceName())
                        .append(", DeviceID=")
                        .append(device.getDeviceId())
                        .append(", VendorId=")
                        .append(device.getVendorId())
                        .append(", ProductId=")
                        .append(device.getProductId());
            }
            LogUtils.i("Scan Device:"+ builder.toString());
            // Example: a device with vendor 1027 and product 24577 is kept; if several match, the
            // last one iterated wins. Each device that does not match raises its own
            // onReceiveException.
            if (mPid == device.getProductId() && mVid == device.getVendorId()) {

                this.mDevice = device;
            }else{
                if(mScanListener != null){
                    mErrorCode = ErrorCode.ERR_USB_VID_PID_IS_ERROR;
                    mScanListener.onReceiveException(mErrorCode , "vid or pid error");
                }
            }
        }
        if (mScanListener != null) {
            mScanListener.onScanStop();
        }
        mErrorCode = 0;
        return mErrorCode;
    }

    private UsbSerialPort openSerialPort(UsbSerialDriver driver, UsbDeviceConnection connection){
        // Only the first port of the driver is opened; any other ports on the adapter are never
        // used.
        UsbSerialPort sPort = driver.getPorts().get(0);
        try {
            sPort.open(connection);
            sPort.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);


        } catch (IOException e) {
            // Closing the port also closes the connection; a port that did not open leaves the
            // connection to close here.
            try {
                sPort.close();
            } catch (IOException notOpen) {
                connection.close();
            }
            if (mConnectListener != null) {
                mConnectListener.receiveException(-1, "open serial port fail");
            }
            return null;
        }

        // connectState(ConnectState.CONN_STATE_CONNECTED) is sent only after open and setParameters both succeed. On failure the
        // listener gets -1 and null is returned, so connect starts no I/O manager.
        if (mConnectListener != null) {
            mConnectListener.connectState(ConnectState.CONN_STATE_CONNECTED);
        }
        return sPort;
    }


    /**
     * Runs on the caller's thread, on the executor thread through onRunError, or on the main
     * thread from the detach receiver. shutdown does not interrupt the submitted manager, which
     * stop ends instead. Nulling the field makes the next connect build a fresh executor.
     */
    private void closeSerialPort() {
        LogUtils.d(TAG, "close Serial Port.");
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();

        }
        if(mExecutor != null){
            mExecutor.shutdown();
            mExecutor = null;
        }
        if (mConnectListener != null) {
            mConnectListener.connectState(ConnectState.CONN_STATE_CLOSED);
        }

    }

    public void sendData(byte[] data) {
        if(mSerialIoManager != null) {
            mSerialIoManager.writeAsync(data);
        }
    }

    public final MySerialInputOutputManager.Listener mListener =
            new MySerialInputOutputManager.Listener() {
                @Override
                public void onRunError(Exception e) {
                    // Called when the manager's run loop ends with an error; closing here reports
                    // CONN_STATE_CLOSED to the connect listener.
                    LogUtils.d(TAG, "Runner stopped.");
                    closeSerialPort();
                }
                @Override
                public void onNewData(final byte[] data) {
                    // Null buffers are skipped; each other buffer is logged as hex and passed to
                    // the receive listener without changes.
                    if(data != null) {
                        LogUtils.d(TAG, "onNewData:"+ BytesConvert.bytesToHex(data));
                        if (mReceiveDataListener != null) {

                            mReceiveDataListener.receiveData(data);
                        }
                    }
                }
            };

    private void findDevice() {
        // Every driver the default prober finds is reported, not only the adapter matched in
        // scanDevices, and each one becomes a new NQSerialDevice named after its USB device name.
        // With no scan listener set, the drivers are stored but reported nowhere.
        availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        if (availableDrivers.isEmpty()) {
            LogUtils.d("serial device is empty");
        }

        if (availableDrivers != null && availableDrivers.size() > 0) {
            LogUtils.d("serial device size=" + availableDrivers.size());
            for (UsbSerialDriver driver : availableDrivers) {
                if (mScanListener != null) {
                    NQSerialDevice serialDevice = new NQSerialDevice();
                    serialDevice.init(driver.getDevice().getDeviceName(), driver);
                    mScanListener.onScanResult(serialDevice);

                }
            }
        }
    }


    // 广播  接上usb设备广播   拔出usb设备广播
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read from every broadcast, attach or detach, before the action is checked, so after
            // a detach mDevice still names the removed device.
            mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            LogUtils.d("BroadcastReceiver action=" + action);
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if (mConnectListener != null) {
                    mConnectListener.onUsbDeviceAttached(mDevice);
                }

            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                if (mConnectListener != null) {
                    mConnectListener.onUsbDeviceDetached(mDevice);
                }
                // Only the connected adapter's detach closes the port, which reports state 0.
                if (driver != null && driver.getDevice().equals(mDevice)) {
                    closeSerialPort();
                }
            }
        }
    };


    //检查有无usb权限
    public boolean checkDevicePermission(UsbDevice usbDevice) {
        // Returns true only when permission is already held. Otherwise it starts a request and
        // returns false at once, and the user's answer arrives later in mUsbPermissionReceiver.
        boolean openDeviceResult = false;
        LogUtils.d("check device permission");
        if (mUsbManager == null) {
            LogUtils.e("mUsbManager is null");
            return false;
        }
        if (usbDevice == null) {
            LogUtils.e("usbDevice is null");
            return false;
        }

        if (!mUsbManager.hasPermission(usbDevice)) {
            //没有权限，询问用户是否授予权限
            LogUtils.d("usb设备未授权，弹出对话框请求授权");
            IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
            // A receiver is registered on each request for permission that is not yet held, and
            // unregistered once the answer comes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 on, RECEIVER_NOT_EXPORTED keeps other apps from delivering the
                // permission action to this receiver.
                mContext.registerReceiver(mUsbPermissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbPermissionReceiver, intentFilter);
            }
            // From API 31 the intent must be mutable, so that the system can add the device and
            // the answer to it; a mutable one must name its package.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated requests reuse one
            // PendingIntent, with its extras updated.
            mUsbManager.requestPermission(usbDevice, pendingIntent);//该代码执行后，系统弹出一个对话框，
        } else {
            //有权限
            LogUtils.d("已获取USB设备授权");
            openDeviceResult = true;
        }
        return openDeviceResult;
    }

    public BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Unregistered on the first matching answer, whether granted or refused, which
                // balances the registration made for the request.
                mContext.unregisterReceiver(this);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    LogUtils.d("获得了usb使用权限，去初始化设备");
                    // A grant only refreshes the scan results through the scan listener; the port
                    // is not opened here.
                    findDevice();
                } else {
                    LogUtils.e("device get permission granted is false");
                }
            }
        }
    };
}
