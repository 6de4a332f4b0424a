/*
 * Connects an Android device, acting as USB host, to a pen and streams its input packets to a
 * listener. init stores the listeners, registers an attach/detach receiver and makes a
 * single-thread executor. scanDevices lists attached devices and reports to the scan listener
 * those whose vendor and product ids equal mVid and mPid. connect asks for permission if needed;
 * the grant arrives in mUsbPermissionReceiver, and either path reaches usbDeviceInit.
 * usbDeviceInit opens the device, claims its HID interface, picks its interrupt endpoints and
 * starts readData on the executor. readData runs until isRunReceive is cleared by disconnect, the
 * detach broadcast or unInit, while sendCommand writes to the OUT endpoint.
 */
package com.valtator.aipen.sdk.comm.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;

import com.valtator.aipen.sdk.ErrorCode;
import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.bean.device.NQUsbDevice;
import com.valtator.aipen.sdk.comm.ConnectState;
import com.valtator.aipen.sdk.comm.DeviceConnectListener;
import com.valtator.aipen.sdk.comm.IPenComm;
import com.valtator.aipen.sdk.comm.ReceiveDataListener;
import com.valtator.aipen.sdk.comm.ScanListener;
import com.valtator.aipen.sdk.comm.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared object, from getInstance, whose public fields hold the connection state that the
 * receivers, the receive thread and the caller's methods all read and write.
 */
public class PenCommUsb implements IPenComm {
    public static final String TAG = "PenCommUsb";
    /**
     * Used both as the action of the PendingIntent given to requestPermission and as the filter of
     * mUsbPermissionReceiver, so the two must stay equal for the answer to arrive.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public Context mContext;
    public NQUsbDevice mNQUsbDevice;
    public DeviceConnectListener mConnectListener;
    public ReceiveDataListener mReceiveDataListener;
    public ScanListener mScanListener;
    /**
     * Passed to claimInterface; true lets the system detach a kernel driver that already holds the
     * interface.
     */
    public boolean mForceClaim = true;
    /**
     * Compared in scanDevices with getVendorId and getProductId; char is unsigned 16-bit, the same
     * range as USB ids.
     */
    public final char mVid = 1238;
    public final char mPid = 57603;
    /**
     * These three maps are keyed by getDeviceName and filled in usbDeviceInit; release closes
     * every connection in the connection map, and unInit empties all three.
     */
    public Map<String, UsbEndpoint> mUsbEndpointOutMap = new HashMap<String, UsbEndpoint>();
    public Map<String, UsbEndpoint> mUsbEndpointInMap = new HashMap<String, UsbEndpoint>();
    public Map<String, UsbDeviceConnection> mUsbDeviceConnectionMap = new HashMap<String, UsbDeviceConnection>();
    public UsbManager mUsbManager;
    public UsbDevice mDevice;
    public UsbInterface mUsbInterface;
    public UsbDeviceConnection mUsbDeviceConnection;
    public UsbEndpoint mUsbEndpointIn, mUsbEpOut;
    public byte[] sendBytes;
    /**
     * Allocated once, in usbDeviceInit, at the IN endpoint's max packet size; later connects keep
     * the first size.
     */
    public volatile byte[] receiveBytes;
    /**
     * Holds the last packet passed to receiveData; volatile because readData replaces it on the
     * executor thread.
     */
    public volatile byte[] workBytes;
    public volatile byte[] originBytes;
    public ExecutorService mThreadPool;
    /**
     * Loop condition of readData: set in startThreadToReceiveData, cleared by disconnect, unInit
     * and the pen's detach; volatile so the receive thread sees the change.
     */
    public volatile boolean isRunReceive;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public static volatile PenCommUsb instance = null;
    public int mErrorCode = 0;

    /**
     * Both receivers are only built here; init registers the attach/detach one, and
     * checkDevicePermission registers the permission one for each request.
     */
    public PenCommUsb() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Overwritten for every attach or detach broadcast, pen or not, so disconnect
                // later reports whichever device was seen last here or in scanDevices.
                mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String action = intent.getAction();
                LogUtils.d("BroadcastReceiver action=" + action);
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    if (mConnectListener != null) {
                        mConnectListener.onUsbDeviceAttached(mDevice);
                    }
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    // Any detached device is reported. Only the connected pen's detach goes on to
                    // close its connection, stop the receive loop and report state 0.
                    if (mNQUsbDevice == null || !mNQUsbDevice.getDevice().equals(mDevice)) {
                        if (mConnectListener != null) {
                            mConnectListener.onUsbDeviceDetached(mDevice);
                        }
                        return;
                    }
                    // Both are null until usbDeviceInit has found an interface and opened the
                    // device.
                    if (mUsbInterface != null && mUsbDeviceConnection != null) {
                        mUsbDeviceConnection.releaseInterface(mUsbInterface);
                        mUsbDeviceConnection.close();
                    }

                    // readData leaves its loop at its next check of this flag.
                    isRunReceive = false;
                    if (mConnectListener != null) {
                        mConnectListener.onUsbDeviceDetached(mDevice);
                        mConnectListener.connectState(ConnectState.CONN_STATE_CLOSED);//未连接状态
                    }
                }

            }
        };
        this.mUsbPermissionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    // Unregistered inside its own callback, so each permission request has exactly
                    // one live registration.
                    mContext.unregisterReceiver(this);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        LogUtils.d("获得了usb使用权限，去初始化设备");
                        // Same initialisation that connect runs directly when permission is
                        // already held.
                        PenCommUsb.this.usbDeviceInit(usbDevice);
                    } else {
                        LogUtils.e("device get permission granted is false");
                    }
                }

            }
        };
    }

    public static PenCommUsb getInstance() {
        if (instance == null) {
            synchronized(PenCommUsb.class) {
                if (instance == null) {
                    instance = new PenCommUsb();
                }
            }
        }

        return instance;
    }

    /**
     * Closes each connection but leaves the map entries; unInit clears the map afterwards.
     */
    private void release() {
        Iterator<Map.Entry<String, UsbDeviceConnection>> iterator = this.mUsbDeviceConnectionMap.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, UsbDeviceConnection> entry = iterator.next();
            entry.getValue().close();
        }
    }

    /**
     * Reports CONNECTING, then finds the interface, opens, claims, reports CONNECTED, gathers
     * endpoints and starts receiving. A missing interface, failed open or failed claim each end
     * the call with one receiveException code.
     */
    private void usbDeviceInit(UsbDevice usbDevice) {
        if (this.mConnectListener != null) {
            this.mConnectListener.connectState(ConnectState.CONN_STATE_CONNECTING);
        }

        this.mUsbInterface = this.findInterface(usbDevice);
        if (this.mUsbInterface == null) {
            if (this.mConnectListener != null) {
                this.mConnectListener.receiveException(ErrorCode.ERR_USB_INTERFACE_IS_NULL, "usb interface is null");
            }

        } else {
            // Cleared so the maps hold only endpoints of the interface claimed now.
            this.mUsbEndpointOutMap.clear();
            this.mUsbEndpointInMap.clear();
            LogUtils.d("准备打开USB设备");
            this.mUsbDeviceConnection = this.mUsbManager.openDevice(usbDevice);
            if (this.mUsbDeviceConnection == null) {
                LogUtils.e("打开失败");
                if (this.mConnectListener != null) {
                    this.mConnectListener.receiveException(ErrorCode.ERR_CONN_USB_OPEN, "usb device open failure");
                }

            } else {
                LogUtils.d("成功打开");
                // Stored by device name so release can close it at unInit.
                this.mUsbDeviceConnectionMap.put(usbDevice.getDeviceName(), this.mUsbDeviceConnection);
                if (this.mUsbDeviceConnection.claimInterface(this.mUsbInterface, this.mForceClaim)) {
                    if (this.mConnectListener != null) {
                        this.mConnectListener.connectState(ConnectState.CONN_STATE_CONNECTED);
                    }

                    LogUtils.d("成功连接了设备");

                    for(int index = 0; index < this.mUsbInterface.getEndpointCount(); ++index) {
                        UsbEndpoint usbEndpoint = this.mUsbInterface.getEndpoint(index);
                        LogUtils.d("device name=" + usbDevice.getDeviceName() + ", type=" + usbEndpoint.getType() + ", direction=" + usbEndpoint.getDirection());
                        // If several interrupt endpoints match, the last one of each direction
                        // wins.
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                this.mUsbEpOut = usbEndpoint;
                                this.mUsbEndpointOutMap.put(usbDevice.getDeviceName(), usbEndpoint);
                            }

                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                this.mUsbEndpointIn = usbEndpoint;
                                this.mUsbEndpointInMap.put(usbDevice.getDeviceName(), usbEndpoint);
                            }
                        }
                    }

                    // The receive loop starts only when an interrupt IN endpoint was found;
                    // otherwise the state is still CONNECTED but no data is delivered.
                    if (this.mUsbEndpointIn != null) {
                        LogUtils.d("device init finished mUsbEndpointIn=" + this.mUsbEndpointIn);
                        int length = this.mUsbEndpointIn.getMaxPacketSize();
                        if (this.receiveBytes == null) {
                            this.receiveBytes = new byte[length];
                        }

                        this.startThreadToReceiveData();
                    }
                } else {
                    this.mUsbDeviceConnection.close();
                    if (this.mConnectListener != null) {
                        this.mConnectListener.receiveException(ErrorCode.ERR_CONN_USB_GET, "usb device connect failure");
                    }
                }
            }
        }
    }

    /**
     * Returns null when no interface has the HID class, which usbDeviceInit reports as
     * ERR_USB_INTERFACE_IS_NULL.
     */
    private UsbInterface findInterface(UsbDevice usbDevice) {
        int interfaceCount = usbDevice.getInterfaceCount();
        LogUtils.d("interfaceCount=" + interfaceCount);

        for(int index = 0; index < interfaceCount; ++index) {
            UsbInterface usbInterface = usbDevice.getInterface(index);
            LogUtils.d("device name=" + usbDevice.getDeviceName() + ", usbInterfaceClass=" + usbInterface.getInterfaceClass());
            // The first HID interface is used even if the device has more.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                LogUtils.d("device name=" + usbDevice.getDeviceName() + " InterfaceClass is HID");
                return usbInterface;
            }
        }

        return null;
    }

    private int bulk(String key, ArrayList<Byte> ids) {
        if (ids != null && !ids.isEmpty()) {
            UsbEndpoint usbEndpoint = this.mUsbEndpointOutMap.get(key);
            UsbDeviceConnection usbDeviceConnection = this.mUsbDeviceConnectionMap.get(key);
            if (usbEndpoint != null && usbDeviceConnection != null) {
                byte[] buffer = new byte[ids.size()];

                for(int i = 0; i < ids.size(); ++i) {
                    buffer[i] = ids.get(i);
                }

                int result = usbDeviceConnection.bulkTransfer(usbEndpoint, buffer, buffer.length, -5);
                return result >= 0 ? 1 : 0;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Returns 1 when bulkTransfer reports a non-negative count, and 0 when it fails or when the
     * connection, buffer or OUT endpoint is missing.
     */
    private int bulk(byte[] buffer) {
        if (this.mUsbDeviceConnection != null && buffer != null && this.mUsbEpOut != null) {
            int result = this.mUsbDeviceConnection.bulkTransfer(this.mUsbEpOut, buffer, buffer.length, -5);
            return result >= 0 ? 1 : 0;
        } else {
            return 0;
        }
    }
    private int bulkReceive(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpointIn) {
        if (usbEndpointIn == null) {
            LogUtils.e("endpointIn is null");
            return 0;
        } else if (usbDeviceConnection == null) {
            LogUtils.e("bulkReceive connection is null");
            return 0;
        } else if (this.receiveBytes != null) {
            int result;
            if ((result = usbDeviceConnection.bulkTransfer(usbEndpointIn, this.receiveBytes, this.receiveBytes.length, -5)) > 0 && result <= this.receiveBytes.length) {
                this.workBytes = Arrays.copyOfRange(this.receiveBytes, 0, 64);

                if (this.mReceiveDataListener != null) {
                    this.mReceiveDataListener.receiveData(this.workBytes);
                }

                return 1;
            } else {
                if (this.workBytes[0] != 0) {
                    this.workBytes = Arrays.copyOfRange(this.originBytes, 0, 64);
                }

                return 0;
            }
        } else {
            return 0;
        }
    }
    /**
     * Size of workBytes and of every packet handed to receiveData.
     */
    public final int PACKAGE_MAX_LENGTH = 64;

    /**
     * Must run before scanDevices, connect and startThreadToReceiveData, since they rely on
     * mUsbManager, the registered receiver and mThreadPool. Returns false, leaving the listeners
     * unset, when the device lacks USB host support or the USB service.
     */
    public boolean init(Context context, DeviceConnectListener connectListener,
                        ReceiveDataListener receiveDataListener) {
        this.mContext = context;
        if (!supportUsbHost(mContext)) {
            LogUtils.e("this device isn't support usb host");
            return false;
        }
        this.mUsbManager = (UsbManager) this.mContext.getSystemService(Context.USB_SERVICE);
        if (this.mUsbManager == null) {
            return false;
        } else {
            this.mConnectListener = connectListener;
            this.mReceiveDataListener = receiveDataListener;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            this.mContext.registerReceiver(this.receiver, intentFilter);
            // A single thread means at most one ReceiverRunnable runs at a time.
            this.mThreadPool = Executors.newSingleThreadExecutor();
            this.workBytes = new byte[PACKAGE_MAX_LENGTH];
            this.originBytes = new byte[PACKAGE_MAX_LENGTH];
            LogUtils.d("init UsbCommManager");
            return true;
        }
    }

    @Override
    public void unInit() {
        LogUtils.d("unInit USBCommManager");
        // mThreadPool is made only when init registered the receiver.
        if(mContext != null && mThreadPool != null)
            this.mContext.unregisterReceiver(this.receiver);
        release();
        mUsbDeviceConnectionMap.clear();
        mUsbEndpointInMap.clear();
        mUsbEndpointOutMap.clear();
        this.isRunReceive = false;
        mNQUsbDevice = null;
        if(mThreadPool != null)
            mThreadPool.shutdown();
    }

    public void setConnectListener(DeviceConnectListener connectListener) {
        mConnectListener = connectListener;
    }

    public void setReceiveDataListener(ReceiveDataListener receiveDataListener) {
        mReceiveDataListener = receiveDataListener;
    }

    public void setScanListener(ScanListener scanListener) {
        mScanListener = scanListener;
    }

    /**
     * Returns ERR_USB_MANAGER_IS_NULL before init, ERR_DEVICE_LIST_IS_NULL when nothing is
     * attached, and otherwise 0 even if no pen matched. Example: a pen and one other device
     * attached give one onScanResult, one onReceiveException with ERR_USB_VID_PID_IS_ERROR, then
     * onScanStop and a return of 0.
     */
    public int scanDevices() {
        // Every path below overwrites this before returning.
        mErrorCode = -1;
        if(this.mUsbManager == null){
            LogUtils.d("mUsbManager is null");
            mErrorCode = ErrorCode.ERR_USB_MANAGER_IS_NULL;//USB管理器没有初始化
            return mErrorCode;
        }

        HashMap<String, UsbDevice> deviceList = this.mUsbManager.getDeviceList();
        if (deviceList != null && !deviceList.isEmpty()) {
            if(this.mScanListener != null){
                this.mScanListener.onScanStart();
            }
            Iterator<UsbDevice> iterator = deviceList.values().iterator();

            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                StringBuilder builder = new StringBuilder();
                // getVersion needs API 23, so older versions log only name, id, vendor and
                // product.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.append("3-UsbDevice Name=").append(device.getDeviceName()).append(", DeviceID=").append(device.getDeviceId()).append(", SerialNumber=").append(device.getSerialNumber()).append(", Version=").append(device.getVersion()).append(", VendorId=").append(device.getVendorId()).append(", ProductId=").append(device.getProductId());
                } else {
                    builder.append("3-UsbDevice Name=").append(device.getDeviceName()).append(", DeviceID=").append(device.getDeviceId()).append(", VendorId=").append(device.getVendorId()).append(", ProductId=").append(device.getProductId());
                }

                LogUtils.i("Scan Device:" + builder.toString());
                // Both ids must match; with several pens, mDevice ends on the last one listed.
                if (this.mPid == device.getProductId() && this.mVid == device.getVendorId()) {
                    this.mDevice = device;
                    if (this.mScanListener != null) {
                        NQUsbDevice usbDevice = new NQUsbDevice();
                        usbDevice.setDevice(device);
                        this.mScanListener.onScanResult(usbDevice);
                    }
                } else if(this.mScanListener != null){
                    mErrorCode = ErrorCode.ERR_USB_VID_PID_IS_ERROR;//vid和pid错误，不是智能笔
                    this.mScanListener.onReceiveException(mErrorCode, "vid or pid error");
                }
            }
            if(this.mScanListener != null){
                this.mScanListener.onScanStop();
            }
            mErrorCode = 0;
        } else {
            LogUtils.d("device is empty");
            mErrorCode = ErrorCode.ERR_DEVICE_LIST_IS_NULL;//当前没有usb设备
        }
        return mErrorCode;
    }

    /**
     * Returns true only when permission is already held; otherwise it starts an asynchronous
     * request and returns false.
     */
    public boolean checkDevicePermission(UsbDevice usbDevice) {
        LogUtils.d("check device permission");
        if (this.mUsbManager == null) {
            LogUtils.e("mUsbManager is null");
            return false;
        } else if (usbDevice == null) {
            LogUtils.e("usbDevice is null");
            return false;
        } else if (!this.mUsbManager.hasPermission(usbDevice)) {
            LogUtils.d("usb设备未授权，弹出对话框请求授权");
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Unregistered once the answer comes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The not-exported flag, available from API 33, limits the receiver to broadcasts
                // from this app, which covers the PendingIntent the system fires on its behalf.
                this.mContext.registerReceiver(this.mUsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.mContext.registerReceiver(this.mUsbPermissionReceiver, filter);
            }
            // From API 31 the intent must also be mutable, so that the system can add the device
            // and the answer, and a mutable one must name its package. The result arrives later in
            // mUsbPermissionReceiver, so this call returns false even when the user will accept.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(this.mContext.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            this.mUsbManager.requestPermission(usbDevice, permissionIntent);
            return false;
        } else {
            LogUtils.d("已获取USB设备授权");
            return true;
        }
    }

    /**
     * True only when the package manager reports the USB host feature, needed for UsbManager to
     * open devices.
     */
    public boolean supportUsbHost(Context context) {
        PackageManager manager = context.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * synchronized together with the flag so two callers cannot both queue a ReceiverRunnable;
     * while the flag stays true, a second connect reuses the running loop.
     */
    public synchronized void startThreadToReceiveData() {
        if (this.isRunReceive) {
            LogUtils.d("receive thread is running");
        } else {
            this.isRunReceive = true;
            this.mThreadPool.execute(new ReceiverRunnable());
        }

    }

    @Override
    public int startScanDevice() {
        return this.scanDevices();
    }

    @Override
    public void stopScan() {
        // scanDevices completes synchronously, so this only sends onScanStop to the listener.
        if(mScanListener != null)
            mScanListener.onScanStop();
    }

    public BroadcastReceiver receiver;
    public BroadcastReceiver mUsbPermissionReceiver;

    @Override
    public void connect(NQDeviceBase device) {
        try{
            mNQUsbDevice = (NQUsbDevice)device;
            // The device opened is the one passed in.
            if(this.checkDevicePermission(mNQUsbDevice.getDevice())){
                this.usbDeviceInit(mNQUsbDevice.getDevice());
            }
        }catch (ClassCastException e){
            LogUtils.e(" exception:" + e.getMessage());
        }

    }

    @Override
    public void disconnect() {
        // Closes the connection without releasing the interface or clearing the maps and
        // mNQUsbDevice; listeners hear DETACHED and CLOSED only when a connection existed.
        this.isRunReceive = false;
        if(mUsbDeviceConnection != null){
            mUsbDeviceConnection.close();
            if(mConnectListener != null){
                mConnectListener.onUsbDeviceDetached(mDevice);
                mConnectListener.connectState(ConnectState.CONN_STATE_CLOSED);//未连接状态
            }
        }
    }

    @Override
    public NQDeviceBase getConnectedDevice() {
        return mNQUsbDevice;
    }

    @Override
    public void sendCommand(byte[] data) {
        // The result of bulk is dropped, so a failed send is not reported to the caller.
        this.bulk(data);
    }

    @Override
    public boolean sendOTAData(byte[] data, int otaId) {
        return false;
    }

    private class ReceiverRunnable implements Runnable {
        public ReceiverRunnable() {
        }

        @Override
        public void run() {
            LogUtils.i("start receive thread");
            // SystemClock.sleep ignores interruption, so the first read always waits the full
            // second.
            SystemClock.sleep(1000);
            PenCommUsb.this.readData();
        }
    }

    // Queues asynchronous reads on the IN endpoint until the receive flag is cleared
    public void readData() {
        // Needs mUsbEndpointIn and mUsbDeviceConnection from usbDeviceInit. Each pass clears the
        // buffer, queues it and blocks in requestWait until some request completes; only when that
        // is this request and the queue succeeded does a packet go to the listener.
        int maxLength =  mUsbEndpointIn.getMaxPacketSize();
        ByteBuffer buffer = ByteBuffer.allocate(maxLength);
        UsbRequest request = new UsbRequest();
        if (request.initialize(mUsbDeviceConnection, mUsbEndpointIn)) {
            while (isRunReceive) {
                buffer.clear();
                boolean queued = request.queue(buffer, maxLength);
                if (mUsbDeviceConnection != null) {
                    if (mUsbDeviceConnection.requestWait() == request) {
                        if (queued) {
                            // copyOfRange pads with zeros past the array, so a 16-byte max packet
                            // yields 16 read bytes followed by 48 zeros; a 64-byte one is copied
                            // whole.
                            workBytes = Arrays.copyOfRange(buffer.array(), 0, PACKAGE_MAX_LENGTH);
                            if (mReceiveDataListener != null) {
                                mReceiveDataListener.receiveData(workBytes);
                            }
                        }
                    }
                }
            }
        }
        // Runs whether or not initialize succeeded, once the loop has ended.
        request.close();
    }
}
