/*
 * Central pen controller for the SDK. init picks one transport (SPP, BLE, USB or serial) by
 * connection type, wraps it in a PenCommProxy and binds a PenFunctionImpl to it for outgoing
 * device requests. Incoming bytes arrive in receiveDataListener, which drops filler packets. It
 * then either forwards each packet through IRemoteCommunicate or feeds it to a native parser
 * chosen by transport and, for BLE, by device name or MAC. The native parsers call back into
 * parserListener, whose dot callbacks go through checkDot, which maps coordinates with the
 * registered page sizes, repairs or rejects strokes against mLastDot, and delivers to the live or
 * offline listener. All of this lives in shared mutable fields of one singleton, so init must run
 * before scanning or connecting, and release undoes it.
 */
package com.valtator.aipen.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.valtator.aipen.sdk.bean.NQDot;
import com.valtator.aipen.sdk.bean.PageSize;
import com.valtator.aipen.sdk.bean.PenMsg;
import com.valtator.aipen.sdk.bean.device.NQBtDevice;
import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.comm.ConnectState;
import com.valtator.aipen.sdk.comm.DeviceConnectListener;
import com.valtator.aipen.sdk.comm.IRemoteCommunicate;
import com.valtator.aipen.sdk.comm.PathDataClass;
import com.valtator.aipen.sdk.comm.PenCommProxy;
import com.valtator.aipen.sdk.comm.ReceiveDataListener;
import com.valtator.aipen.sdk.comm.ScanListener;
import com.valtator.aipen.sdk.comm.bluetooth.BtScanLib;
import com.valtator.aipen.sdk.comm.bluetooth.ble.PenCommBle;
import com.valtator.aipen.sdk.comm.bluetooth.spp.PenCommSpp;
import com.valtator.aipen.sdk.comm.serial.PenCommSerial;
import com.valtator.aipen.sdk.comm.usb.PenCommUsb;
import com.valtator.aipen.sdk.comm.utils.BitmapUtil;
import com.valtator.aipen.sdk.comm.utils.BytesConvert;
import com.valtator.aipen.sdk.comm.utils.Common;
import com.valtator.aipen.sdk.comm.utils.FileUtils;
import com.valtator.aipen.sdk.comm.utils.LogUtils;
import com.valtator.aipen.sdk.comm.utils.TimeUtils;
import com.valtator.aipen.sdk.listener.InitListener;
import com.valtator.aipen.sdk.listener.ParserListener;
import com.valtator.aipen.sdk.listener.PenConnectListener;
import com.valtator.aipen.sdk.listener.PenDotListener;
import com.valtator.aipen.sdk.listener.PenMsgListener;
import com.valtator.aipen.sdk.listener.PenOfflineDataListener;
import com.valtator.aipen.sdk.listener.TestListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class NQPenSDK implements IPenCtrl {
    public static final String TAG = "NQPenCtrl";

    /**
     * log dir
     */
    public static final String LOG_DIR = "data/data/com.kongqw.serialportlibrary/log/";
    public static final int IMAGE_WIDTH = 192;
    public static final int IMAGE_HEIGHT = 192;
    /**
     * One byte per pixel: 192 × 192 = 36864, the size of the frame buffer allocated on each begin
     * marker in onImageData.
     */
    public static final int IMAGE_SIZE = 36864;

    /**
     * Version codes that parseByLocalLib maps to the native parsers; a byte matching none of them
     * is ignored there.
     */
    public static final byte PROTOCOL_P20 = 101;
    public static final byte PROTOCOL_P10 = 102;
    public static final byte PROTOCOL_P11 = 103;
    public static final byte PROTOCOL_QPEN = 104;

    /**
     * Applied by initLogUtils and logSwitch; saving also needs LogUtils.checkPermission to pass,
     * because the two values are ANDed before being set.
     */
    public boolean logSwitch = true;
    public boolean saveLogSwitch = true;

	/**
	 * Stored by init; selects the transport, the protocol version set on connect and the native
	 * parser used for each received packet.
	 */
	public enum CONN_TYPE {
        SPP, BLE, USB, SERIAL
    }

	/**
	 * Read by checkDot: only LEFT_TOP, for pens not classed as QPen, flips y against the page
	 * height.
	 */
	public enum ORIGIN_POSITION {
        /**
         * left top
         */
        LEFT_TOP,
        /**
         * left bottom
         */
        LEFT_BOTTOM,
    }

	public volatile static NQPenSDK instance;
    /**
     * Lazily creates the singleton with double-checked locking; the field is volatile, so another
     * thread cannot see a partly constructed instance through it.
     */
    public static NQPenSDK getInstance() {
        if (instance == null) {
            synchronized (NQPenSDK.class) {
                if (instance == null) {
                    instance = new NQPenSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Last down or move dot of the current stroke; checkDot measures jumps from it, copies it into
     * the up dot, and zeroes its x and y after a pen up.
     */
    public NQDot mLastDot = new NQDot();

    /**
     * Recreated on the first init and cleared on later ones; addDataToCacheList offers entries
     * into it only when it exists.
     */
    public volatile LinkedBlockingQueue<PathDataClass> mPathArrayList;

    /**
     * Set by init around the chosen transport and set to null by release; scan and connect calls
     * return early while it is null.
     */
    public PenCommProxy mPenCommProxy;
    /**
     * Created by the first init and reused by later ones; removeListener sets it to null, after
     * which every device request does nothing until init runs again.
     */
    public PenFunctionImpl mPenFunction;

    /**
     * Listeners supplied by the app; every internal callback checks the matching field for null
     * before forwarding, and removeListener clears them all on release.
     */
    public PenOfflineDataListener mPenOfflineDataListener;
    public PenDotListener mPenDotListener;
    public ScanListener mScanListener;
    public PenConnectListener mConnectListener;
    public PenMsgListener mPenMsgListener;
    public TestListener mTestListener;
    public IRemoteCommunicate mIRemoteCommunicate;
    public PageSize mDefaultPageSize;

    /**
     * disp frame data
     */
    public volatile int    countOfBitmap;
    /**
     * While true, onImageData stops copying chunks into frameDatas and saveBmp will not start
     * another save thread; ThreadSaveImage sets it back to false once the file is written.
     */
    public volatile boolean savingBitmap;
    public boolean bNewFrame;
    /**
     * Frame buffer for incoming image chunks; it stays null until the first begin marker, and
     * onImageData ignores every other packet until then.
     */
    public byte frameDatas[] = null;

    //一个点与另一个点不能超过这个范围
    public final int MAX_DIST_TOW_POINTS = 350;
    static {
        // Loads the native parser library when the class is initialised, so the native methods
        // below are bound before any of them can be called.
        System.loadLibrary("valtator_nqpensdk");
    }
    // native parsers, results come back through ParserListener
    @Keep
    public static native void parserP10(byte[] buffer, ParserListener callBack);

    @Keep
    public static native void parserP20(byte[] buffer, ParserListener callBack);

    /**
     * Parser used for P20 pens by parsePenType and parseByLocalLib; the flag tells it whether the
     * pen was classed as QPen, from the MAC there or by the caller here.
     */
    @Keep
    public static native void parserP20New(byte[] buffer, ParserListener callBack, boolean isQpen);

    @Keep
    public static native void parserP11(byte[] buffer, ParserListener callBack);

    @Keep
    public static native void parserQPen(byte[] buffer, ParserListener callBack);

    /**
     * reset some param
     */
    @Keep
    public static native void resetPos();

    /**
     * Debug output follows logSwitch, and file saving follows saveLogSwitch only when the
     * permission check passes. Each day gets its own file named log_ plus the yyyyMMdd date. If
     * building the cache path throws, the app's external files directory is used, but only with
     * permission; otherwise logPath stays null.
     */
    private void initLogUtils(Context context){
        LogUtils.isDebug = logSwitch;
        LogUtils.setSaveLogSwitch(saveLogSwitch & LogUtils.checkPermission(context));
        Calendar now = Calendar.getInstance();
        String date = TimeUtils.convertTime("yyyyMMdd", now.getTimeInMillis());
        //New Log Path
        String logPath = null;
        try{
            logPath = LogUtils.CACHE_DIR + "/" + "log_" + date + ".txt";
        }catch (Exception e){
            e.printStackTrace();
            if (LogUtils.checkPermission(context)) {
                logPath = context.getExternalFilesDir(null) + "/" + "log_" + date + ".txt";
            }
        }
        // Old log files are cleaned only after today's file has been created and exists.
        final File newFile = FileUtils.createNewFile(logPath);
        if (newFile != null && newFile.exists()) {
            LogUtils.cleanLogFile(-5);
        }
    }

    /**
     * Each case initialises a transport singleton with this object's connectListener and
     * receiveDataListener, so every transport reports through the same callbacks, and then wraps
     * it in a new PenCommProxy. If the transport fails, mPenCommProxy keeps whatever value it had
     * before. Synchronized so two init calls cannot interleave.
     */
    public synchronized void init(@NonNull Context context, CONN_TYPE connType, @NonNull InitListener successListener) {
        initLogUtils(context.getApplicationContext());
        mConnType = connType;
        // QPen detection is repeated for each BLE packet in receiveData, so any value left from an
        // earlier session is cleared here.
        isQpen=false;
        switch (mConnType) {
            case SPP:
                // SPP and BLE both depend on the shared Bluetooth scanner; when it fails,
                // ERR_INIT_ERROR is reported without the transport being touched.
                if (BtScanLib.getInstance().init(context, scanListener)) {
                    PenCommSpp penCommSpp = PenCommSpp.getInstance().init(context, connectListener, receiveDataListener);
                    mPenCommProxy = new PenCommProxy(penCommSpp);
                    if (successListener != null) {
                        successListener.success(connType);
                    }
                } else {
                    if (successListener != null) {
                        successListener.failure(ErrorCode.ERR_INIT_ERROR, "SPP sdk init exception");
                    }
                }
                break;
            case BLE:
                if (BtScanLib.getInstance().init(context, scanListener)) {
                    PenCommBle penCommBle = PenCommBle.getInstance();
                    if (penCommBle.init(context, connectListener, receiveDataListener)) {
                        mPenCommProxy = new PenCommProxy(PenCommBle.getInstance());
                        successListener.success(connType);
                    } else {
                        successListener.failure(ErrorCode.ERR_INIT_ERROR, "BLE sdk init exception ");
                    }
                } else {
                    successListener.failure(ErrorCode.ERR_INIT_ERROR, "BLE sdk init exception ");
                }
                break;
            case USB:
                PenCommUsb penCommUsb = PenCommUsb.getInstance();
                if (penCommUsb.init(context, connectListener, receiveDataListener)) {
                    PenCommUsb.getInstance().setScanListener(scanListener);
                    mPenCommProxy = new PenCommProxy(PenCommUsb.getInstance());
                    if (successListener != null) {
                        successListener.success(connType);
                    }
                } else {
                    if (successListener != null) {
                        successListener.failure(ErrorCode.ERR_INIT_ERROR, "USB sdk init exception");
                    }
                }
                break;
            // The serial transport's init result is not checked, so success is reported whenever a
            // listener is given.
            case SERIAL:
                PenCommSerial.getInstance().init(context, connectListener, receiveDataListener);
                PenCommSerial.getInstance().setScanListener(scanListener);
                mPenCommProxy = new PenCommProxy(PenCommSerial.getInstance());
                if (successListener != null) {
                    successListener.success(connType);
                }
                break;
                default:
                    break;
        }

        // Runs after the switch, so even a failed or unmatched connection type empties the queue
        // and rebinds mPenFunction to the current proxy.
        if (mPathArrayList == null) {
            mPathArrayList = new LinkedBlockingQueue<>();
        } else {
            mPathArrayList.clear();
        }
        if (mPenFunction == null) {
            mPenFunction = new PenFunctionImpl();
        }
        mPenFunction.setIPenComm(mPenCommProxy);
    }

    /**
     * Changes logging at runtime; as in initLogUtils, saving turns on only when the permission
     * check also passes.
     */
    public void logSwitch(Context context, boolean setLogSwitch, boolean setSaveLogSwitch) {
        logSwitch = setLogSwitch;
        saveLogSwitch = setSaveLogSwitch;
        LogUtils.isDebug = logSwitch;
        LogUtils.setSaveLogSwitch(saveLogSwitch & LogUtils.checkPermission(context));
    }

    /**
     * Stays BLE until init stores the requested type; it is read on every received packet and on
     * every connect.
     */
    public CONN_TYPE mConnType = CONN_TYPE.BLE;
    public CONN_TYPE getConnType() {
        return mConnType;
    }

    public int getConnState() {
        return mConnState;
    }

    /**
     * Order matters: disconnect needs both the proxy and the connected state, so it runs before
     * the proxy is uninitialised and set to null. Because removeListener also drops mPenFunction,
     * a new init is needed before any further device request.
     */
    public void release() {
        LogUtils.d("sdk release");
        disconnect();
        bWorkThreadProcess = false;
        isQpen=false;
        removeListener();
        if (pageSizeList != null) {
            pageSizeList.clear();
            LogUtils.d("clear page size");
        }
        if (mPenCommProxy != null) {
            mPenCommProxy.unInit();
            mPenCommProxy = null;
        }
    }

    /**
     * Sets every app listener and mPenFunction to null; each null check only skips a field that is
     * already null.
     */
    private void removeListener() {
        if (mConnectListener != null) {
            mConnectListener = null;
        }
        if (mIRemoteCommunicate != null) {
            mIRemoteCommunicate = null;
        }
        if (mPenMsgListener != null) {
            mPenMsgListener = null;
        }
        if (mPenDotListener != null) {
            mPenDotListener = null;
        }
        if (mPenOfflineDataListener != null) {
            mPenOfflineDataListener = null;
        }
        if (mScanListener != null) {
            mScanListener = null;
        }
        if (mTestListener != null) {
            mTestListener = null;
        }
        if (mPenFunction != null) {
            mPenFunction = null;
        }
    }

    /**
     * Returns -1 when init has not produced a proxy; otherwise it returns the proxy's own result.
     */
    public int startScanDevice() {
        if (null == mPenCommProxy) return -1;
        return mPenCommProxy.startScanDevice();
    }

    public void stopScan() {
        if (null == mPenCommProxy) return;
        mPenCommProxy.stopScan();
    }

    public void connect(NQDeviceBase device) {
        // Before init nothing happens, not even the parser reset below.
        if (null == mPenCommProxy) return;
        //connect device reset parser some param.
        resetPos();
        mPenCommProxy.connect(device);
    }

    /**
     * Acts only while mConnState, which connectListener updates, equals CONN_STATE_CONNECTED; in
     * any other state the call is ignored.
     */
    public void disconnect() {
        if (mPenCommProxy != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            mPenCommProxy.disconnect();
        }
    }

    public NQDeviceBase getConnectedDevice() {
        // Returns null unless connected, even if the proxy still holds a device.
        if (mPenCommProxy != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            return mPenCommProxy.getConnectedDevice();
        }
        return null;
    }

    /**
     * get version number
     */
    public void requestFirWareVersion() {
        // Like the other device requests below, this is dropped silently unless mPenFunction
        // exists and the pen is connected; the answer comes back later through parserListener,
        // here as onInfoVer.
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            mPenFunction.requestFirWareVersion();
        }
    }

    @Override
    public String requestSdkVersion() {
        // Works without a device: when no PenFunctionImpl exists, it falls back to the build's
        // version name.
        return mPenFunction != null ? mPenFunction.requestSdkVersion() : BuildConfig.VERSION_NAME;
    }

    public String requestMcuVersion() {
        // Returns an empty string before init or after release.
        return mPenFunction != null ? mPenFunction.requestMcuVersion() : "";
    }

    /**
     * get battery info
     */
    public void requestBatInfo() {
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            mPenFunction.requestBatInfo();
        }
    }

    /**
     * get offline data length
     */
    public void requestOfflineDataLength() {
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            // Marks the next onFlashUsedAmount reply as an offline-data length rather than a flash
            // usage figure; getFlashUsedAmount clears the mark again.
            isReqOfflineDataLength = true;
            mPenFunction.requestOfflineDataLength();
        }
    }

    /**
     * sync offline data with range
     */
    @Override
    public void requestOfflineDataWithRange(int from, int to) {
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            mPenFunction.requestOfflineDataWithRange(from, to);
        }
    }

    /**
     * delete offline data
     */
    public void requestDeleteOfflineData() {
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            mPenFunction.requestDeleteOfflineData();
        }
    }

    public void editBleDeviceName(String name) {
        // Only for BLE connections; on other transports the call is ignored, and the reply arrives
        // through parserListener.onEditName.
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED && mConnType == CONN_TYPE.BLE) {
            mPenFunction.editBleDeviceName(name);
        }
    }

    public void requestBleDeviceVersion() {
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED && mConnType == CONN_TYPE.BLE) {
            mPenFunction.requestBleDeviceVersion();
        }
    }

    public void readDeviceSerialNumber() {
        // The reply arrives through parserListener.onSerialNumber.
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED && mPenFunction != null) {
            mPenFunction.readDeviceSerialNumber();
        }
    }

    /**
     * get usedAmount
     */
    public void getFlashUsedAmount() {
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            // Clearing the flag routes the reply to PenMsgListener.onFlashUsedAmount instead of
            // the offline length callback.
            isReqOfflineDataLength = false;
            mPenFunction.getFlashUsedAmount();
        }
    }

    public void getFlashCapacity() {
        if (mPenFunction != null && getConnState() == ConnectState.CONN_STATE_CONNECTED) {
            mPenFunction.getFlashCapacity();
        }
    }

    public void setDotListener(PenDotListener listener) {
        this.mPenDotListener = listener;
    }

    public void setPenOfflineDataListener(PenOfflineDataListener listener) {
        this.mPenOfflineDataListener = listener;
    }

    /**
     * same bookNum may add pageSize
     * set real width,height,pageForm by unit mm of dot.
     */
    public void addPageSizeByPaperSize(float width, float height, int bookNum, int pageFrom, int pageTo) {
        // Takes millimetres and converts width and height to dots with Common.mm2dot, then stores
        // or updates the entry for bookNum as addPageSize does. The call is rejected, with only a
        // log, when a size or bookNum is not positive, pageFrom is negative, pageTo is not
        // positive, or pageFrom exceeds pageTo.
        if (width <= 0 || height <= 0 || bookNum <= 0 || pageFrom < 0 || pageTo <= 0 || pageFrom > pageTo) {
            LogUtils.e("Create PageSize exception");
            return;
        }
        PageSize pageSize = new PageSize();
        pageSize.bookNum = bookNum;
        pageSize.height = Common.mm2dot(height);
        pageSize.width = Common.mm2dot(width);
        pageSize.pageFrom = pageFrom;
        pageSize.pageTo = pageTo;

        // A match on bookNum is updated in place, so each bookNum keeps one entry and its position
        // in the list.
        PageSize existing = existPageSize(pageSize);
        if (existing != null) {
            existing.bookNum = pageSize.bookNum;
            existing.width = pageSize.width;
            existing.height = pageSize.height;
            existing.pageFrom = pageSize.pageFrom;
            existing.pageTo = pageSize.pageTo;
        } else {
            LogUtils.d("add pageSize bookNum=" + bookNum
                    + ", pageFrom=" + pageFrom
                    + ", pageTo=" + pageTo
                    + ", height=" + pageSize.height
                    + ", width=" + pageSize.width);
            pageSizeList.add(pageSize);
        }
    }

    /**
     * 添加页面尺寸，单位：dot。
     * @param w width of page
     * @param h height of page
     * @param bookNum bookNum of page
     * @param pageFrom Start page number
     * @param pageTo End page number
     */
    public void addPageSize(int w, int h, int bookNum, int pageFrom, int pageTo) {
        // Sizes here are already in dots. Validation is the same as in addPageSizeByPaperSize:
        // pageFrom 0 with pageTo 10 is accepted, while pageFrom 5 with pageTo 3 is logged and
        // ignored.
        if (w <= 0 || h <= 0 || bookNum <= 0 || pageFrom < 0 || pageTo <= 0 || pageFrom > pageTo) {
            LogUtils.e("Create PageSize exception");
            return;
        } else {
            LogUtils.d("add page size");
        }

        PageSize pageSize = new PageSize();
        pageSize.bookNum = bookNum;
        pageSize.height = h;
        pageSize.width = w;
        pageSize.pageFrom = pageFrom;
        pageSize.pageTo = pageTo;

        PageSize existing = existPageSize(pageSize);
        if (existing != null) {
            existing.bookNum = pageSize.bookNum;
            existing.width = pageSize.width;
            existing.height = pageSize.height;
            existing.pageFrom = pageSize.pageFrom;
            existing.pageTo = pageSize.pageTo;
        } else {
            pageSizeList.add(pageSize);
        }
    }

    /**
     * Matches on bookNum only. It overwrites the first match's size and page range with the new
     * values before returning that entry; null means no entry has that bookNum.
     */
    private PageSize existPageSize(PageSize pageSize) {
        for (PageSize existing : pageSizeList) {
            if (pageSize.bookNum == existing.bookNum) {
                existing.width = pageSize.width;
                existing.height = pageSize.height;
                existing.pageFrom = pageSize.pageFrom;
                existing.pageTo = pageSize.pageTo;
                return existing;
            }
        }
        return null;
    }

    /**
     * Returns the first entry with that bookNum, or null.
     */
    public PageSize getPageSizeByBookNum(int bookNum) {
        for (PageSize pageSize : pageSizeList) {
            if (bookNum == pageSize.bookNum) {
                return pageSize;
            }
        }
        return null;
    }

    /**
     * Removes only the first entry with that bookNum; the break right after remove ends the loop
     * before the iterator is used again.
     */
    public void removePageSize(int bookNum) {
        for (PageSize pageSize : pageSizeList) {
            if (bookNum == pageSize.bookNum) {
                pageSizeList.remove(pageSize);
                break;
            }
        }
    }

    /**
     * Walks the list from the end, so when page ranges overlap, the entry added last wins. With no
     * match or an empty list, it returns a new default entry (bookNum 1, pages 0 to 1000000000,
     * height 2291, width 1700) instead of null.
     */
    private PageSize getPageSizeByPage(int page) {
        final int size = pageSizeList.size();
        if (size > 0) {
            for (int index = size - 1; index >= 0; index--) {
                PageSize pageSize = pageSizeList.get(index);
                if (page >= pageSize.pageFrom && page <= pageSize.pageTo) {
                    return pageSize;
                }
            }
        }
        //default page size
        PageSize defaultPageSize = new PageSize();
        defaultPageSize.bookNum = 1;
        defaultPageSize.pageFrom = 0;
        defaultPageSize.pageTo = 1000000000;
        defaultPageSize.height = 2291;
        defaultPageSize.width = 1700;
        return defaultPageSize;
    }

    /**
     * Page layouts registered per bookNum and searched by page range in checkDot; release clears
     * the list.
     */
    public List<PageSize> pageSizeList = new ArrayList<>();

    /**
     * default LEFT_TOP
     */
    public void setCoordinateOrigin(ORIGIN_POSITION position) {
        // Read for each dot in checkDot, so a change affects only dots parsed afterwards.
        mOriginPosition = position;
    }

    /**
     * When true, receiveData forwards raw packets through mIRemoteCommunicate instead of parsing
     * them here.
     */
    public boolean remoteParse = false;
    /**
     * Set for each BLE packet from the device name in receiveData, and cleared by init and
     * release; checkDot and the offline length callbacks read it.
     */
    public boolean isQpen = false;

    public void setScanListener(ScanListener listener) {
        mScanListener = listener;
    }

    public void setTestListener(TestListener listener) {
        mTestListener = listener;
    }

    public void setIRemoteCommunicate(IRemoteCommunicate iRemoteCommunicate) {
        mIRemoteCommunicate = iRemoteCommunicate;
    }

    /**
     * @param listener dev device connecting state
     */
    public void setPenConnectListener(PenConnectListener listener) {
        this.mConnectListener = listener;
    }

    public void setPenMsgListener(PenMsgListener listener) {
        mPenMsgListener = listener;
    }

    public boolean isScanning() {
        // Asks the Bluetooth scanner whatever the connection type is.
        return BtScanLib.getInstance().isScanning();
    }

    /**
     * set whether sdk parser or other app
     */
    public void setRemoteParse(boolean value) {
        remoteParse = value;
    }

    public BluetoothDevice getRemoteDevice(String address) {
        // A null address returns null before the scanner is consulted.
        if (address == null) {
            return null;
        }
        return BtScanLib.getInstance().getRemoteBluetoothDevice(address);
    }

    public void setBtScannerFilterValue(String value) {
        BtScanLib.getInstance().setFilterValue(value);
    }

    public void sendPenBtMsg(PenMsg msg) {
        // Posts the message to the main-looper handler with what 2, where BTHandler handles it.
        handler.obtainMessage(2, msg).sendToTarget();
    }

    /**
     * Written only by connectListener and starts at 0; every device request compares it with
     * CONN_STATE_CONNECTED.
     */
    public int mConnState = 0;

    /**
     * Internal scan callbacks handed to the transports. Each one forwards to the app's
     * mScanListener if it is set, so the app can swap its listener without another init.
     */
    public ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {
            LogUtils.d("scan start...");
            if (mScanListener != null) {
                mScanListener.onScanStart();
            }
        }

        @Override
        public void onScanStop() {
            LogUtils.d("scan stop...");
            if (mScanListener != null) {
                mScanListener.onScanStop();
            }
        }

        @Override
        public void onReceiveException(int error, String message) {
            LogUtils.e("receiveException error=" + error + ", message=" + message);
            if (mScanListener != null) {
                mScanListener.onReceiveException(error, message);
            }
        }

        @Override
        public void onScanResult(NQDeviceBase device) {
            if (mScanListener != null) {
                mScanListener.onScanResult(device);
            }
        }
    };

    /**
     * Callbacks handed to every transport in init. connectState stores the new state before
     * anything else, so getConnState and the request guards already see it.
     */
    public DeviceConnectListener connectListener = new DeviceConnectListener() {
        @Override
        public void connectState(int state) {
            LogUtils.d("onConnectState state=" + state);
            mConnState = state;
            if (state == ConnectState.CONN_STATE_CONNECTED) {
                // The byte counter restarts on each new connection.
                revDataLength = 0;
                if (mPenFunction != null) {
                    // pick the pen protocol by connection type
                    if (mConnType == CONN_TYPE.USB) {
                        // USB uses P10, SPP and serial use P11, and BLE picks QPEN or P20 from the
                        // device name.
                        mProtVersion = "P10.1.0";
                        mPenFunction.setProtocolVersion(mProtVersion);
                    } else if (mConnType == CONN_TYPE.SPP) {
                        mProtVersion = "P11.1.0";
                        mPenFunction.setProtocolVersion(mProtVersion);
                    } else if (mConnType == CONN_TYPE.BLE) {
                        if (mPenCommProxy != null) {
                            NQBtDevice penDevice = (NQBtDevice) mPenCommProxy.getConnectedDevice();
                            // A BLE connection without a device that has a name and a MAC is
                            // disconnected at once, and the return skips forwarding this state to
                            // the app listener.
                            if (penDevice == null) {
                                LogUtils.e("penCommProxy return connected device is null");
                                disconnect();
                                return;
                            }
                            if (TextUtils.isEmpty(penDevice.getName()) || TextUtils.isEmpty(penDevice.getMac())) {
                                LogUtils.e("penCommProxy return connected device is null！");
                                disconnect();
                                return;
                            }
                            String name = penDevice.getName();
                            String mac = penDevice.getMac();
                            LogUtils.d("PenCommProxy return connected device " + name + " mac:" + mac);
                            if (name != null && !"".equals(name)) {
                                // 区分 qpen 和普通p20 设备
                                // 普通 20 默认优先
                                if (name.toLowerCase().startsWith("60hw")||name.toLowerCase().startsWith("60ws")){
                                    // Names that start with 60hw or 60ws, in any letter case, get
                                    // QPEN; every other name gets P20.
                                    mProtVersion="QPEN.1.0";
                                    mPenFunction.setProtocolVersion(mProtVersion);
                                }else {
                                    mProtVersion = "P20.1.0";
                                    mPenFunction.setProtocolVersion(mProtVersion);
                                }

                            }
                        }
                    } else if (mConnType == CONN_TYPE.SERIAL) {
                        //use P11 SPP
                        mProtVersion = "P11.1.0";
                        mPenFunction.setProtocolVersion(mProtVersion);
                    }
                }
            }

            // Forwarded for every state, disconnects included, unless a BLE check above returned
            // early.
            if (mConnectListener != null) {
                mConnectListener.onConnectState(state);
            }
        }

        @Override
        public void onUsbDeviceAttached(UsbDevice device) {
            if (mConnectListener != null) {
                mConnectListener.onUsbDeviceAttached(device);
            }
        }

        @Override
        public void onUsbDeviceDetached(UsbDevice device) {
            if (mConnectListener != null) {
                mConnectListener.onUsbDeviceDetached(device);
            }
        }

        @Override
        public void receiveException(int error, String message) {
            LogUtils.e("receiveException error=" + error + ", message=" + message);
            if (mConnectListener != null) {
                mConnectListener.onReceiveException(error, message);
            }
        }
    };

    /**
     * Total bytes received since the last connect, logged with each packet.
     */
    public long revDataLength = 0;

    /**
     * Runs for each packet from the transport. Filler is dropped first: a 20-byte packet whose
     * bytes are all zero, or a packet of 3 to 20 bytes whose bytes are all 0xFF. The rest goes
     * either raw to mIRemoteCommunicate or to the native parser for the connection type.
     */
    public ReceiveDataListener receiveDataListener = new ReceiveDataListener() {
        @Override
        public void receiveData(byte[] bytes) {
            if (bytes == null) {
                LogUtils.e("receive data is null");
                return;
            }
            // Counted before filtering, so dropped filler packets are included in the total.
            revDataLength += bytes.length;
            boolean isNotZero = false;
            // Only 20-byte packets are checked for zeros; a shorter all-zero packet passes on.
            if (bytes.length == 20) {
                for (byte b : bytes) {
                    if (b != 0) {
                        isNotZero = true;
                        break;
                    }
                }
            } else {
                isNotZero = true;
            }
            if (!isNotZero) {
                LogUtils.e("receive data is 0");
                return;
            }

            if (bytes.length > 2 && bytes.length <= 20) {
                boolean isNotAllOne = false;
                // (byte) ~0 is -1, that is 0xFF, and b & -1 equals b after int promotion, so the
                // test reduces to whether b is 0xFF. A 2-byte FF FF packet is not checked and
                // passes.
                byte allOne = (byte) ~0;
                for (byte b : bytes) {
                    if ((b & (allOne)) != allOne) {
                        isNotAllOne = true;
                        break;
                    }
                }
                if (!isNotAllOne) {
                    LogUtils.e("receive data is F");
                    return;
                }
            }

            LogUtils.d(mConnType.toString() + " Receive Data:" + BytesConvert.bytesToHex(bytes)
                    + ", revDataLength=" + revDataLength);
            // With remote parsing on but no IRemoteCommunicate set, the packet is discarded; every
            // transport sends it with type 106.
            if (remoteParse) {
                if (mIRemoteCommunicate != null) {
                    if (mConnType == CONN_TYPE.USB) {
                        mIRemoteCommunicate.sendData((byte) 106, bytes);
                    } else if (mConnType == CONN_TYPE.BLE || mConnType == CONN_TYPE.SERIAL || mConnType == CONN_TYPE.SPP) {
                        mIRemoteCommunicate.sendData((byte) 106, bytes);
                    }
                }
            } else {
                if (mConnType == CONN_TYPE.USB) {
                    parserP10(bytes, parserListener);
                } else if (mConnType == CONN_TYPE.SERIAL || mConnType == CONN_TYPE.SPP) {
                    parserP11(bytes, parserListener);
                } else if (mConnType == CONN_TYPE.BLE) {
                    // The BLE parser is chosen per packet from the connected device. The 60hw or
                    // 60ws name prefix selects parserQPen and sets isQpen; otherwise parsePenType
                    // decides from the MAC, and a missing MAC disconnects.
                    NQBtDevice penDevice = (NQBtDevice) mPenCommProxy.getConnectedDevice();
                    if (penDevice != null && penDevice.getName() != null && !"".equals(penDevice.getName())) {
                        String name = penDevice.getName();
                        if (name.toLowerCase().startsWith("60hw")||name.toLowerCase().startsWith("60ws")){
                            isQpen=true;
                            parserQPen(bytes, parserListener);
                        }else {
                            isQpen=false;
                            if (penDevice.getMac() != null) {
                                parsePenType(bytes, penDevice.getMac(), parserListener);
                            } else {
                                disconnect();
                            }
                        }

                    }else{
                        isQpen=false;
                        if (penDevice != null && penDevice.getMac() != null) {
                            parsePenType(bytes, penDevice.getMac(), parserListener);
                        } else {
                            disconnect();
                        }
                    }

                }
            }
        }
    };

    /**
     * Bound to the main looper, so messages from sendPenBtMsg are handled on the UI thread.
     */
    public Handler handler = new BTHandler(Looper.getMainLooper());

    /**
     * Reads only the first four bytes, so callers must pass at least four. FF F0 00 00 returns 0
     * (begin), FF F1 00 00 returns 1 (end), and anything else returns -1.
     */
    private int imageBeginEnd(byte[] bytes) {
        int ret = -1;

        if (((bytes[0] & 0xff) == 0xff) && ((bytes[1] & 0xff) == 0xf0) && ((bytes[2] & 0xff) == 0) && ((bytes[3] & 0xff) == 0)) {
            return 0;
        }

        if (((bytes[0] & 0xff) == 0xff) && ((bytes[1] & 0xff) == 0xf1) && ((bytes[2] & 0xff) == 0) && ((bytes[3] & 0xff) == 0)) {
            return 1;
        }

        return ret;
    }


    public boolean bWorkThreadProcess = false;

    private void addDataToCacheList(byte[] data) {
        if (mPathArrayList != null) {
            mPathArrayList.offer(new PathDataClass(data));
        }
    }

    /**
     * Expects the 17-character colon form of a MAC, where split(":")[3] is the fourth octet. A MAC
     * starting with 37, or starting with FC with a fourth octet of 60, marks the pen as QPen for
     * parserP20New. Any other length logs and disconnects without parsing the packet.
     */
    private void parsePenType(byte[] bytes, String mac, ParserListener callBack) {
        boolean isQpenType = false;
        if (!TextUtils.isEmpty(mac) && mac.length() == 17) {
            if (mac.startsWith("37")) {
                isQpenType = true;
            } else if (mac.startsWith("FC")) {
                if ("60".equals(mac.split(":")[3])) {
                    isQpenType = true;
                }
            }
            parserP20New(bytes, callBack, isQpenType);
        } else {
            Log.e("parsePenType", "len不等于17,mac=" + mac);
            disconnect();
        }
    }

    /**
     * Receives the results of the native parsers. Text replies arrive as hex strings and are
     * turned into ASCII before being forwarded; dots go through checkDot; status callbacks are
     * forwarded only when the matching app listener is set.
     */
    public ParserListener parserListener = new ParserListener() {
        @Override
        public void onEditName(String str) {
            if (mPenMsgListener != null) {
                String editName = BytesConvert.bytesToAscii(BytesConvert.hexToBytes(str));
                mPenMsgListener.onEditName(editName);
            }
        }

        @Override
        public void bleVersion(String str) {
            if (mPenMsgListener != null) {
                // Hex is decoded to ASCII and CR LF pairs are removed before the version is
                // forwarded.
                String bytesToAscii = BytesConvert.bytesToAscii(BytesConvert.hexToBytes(str)).replaceAll("\r\n", "");
                LogUtils.d("bleVer=" + str + "--asVer=" + bytesToAscii);
                mPenMsgListener.bleVersion(bytesToAscii);
            }
        }

        @Override
        public void onDispatchActiveCode(int type) {
            LogUtils.d("onDispatchActiveCode activeCode=" + type);
        }

        @Override
        public void onDot(int type, int x, int y, int page) {
            // Live dots; offline=false makes checkDot deliver the result to PenDotListener.
            checkDot(type, x, y, page, false);
        }

        @Override
        public void onInfoVer(String fw_ver) {
            LogUtils.d("onInfoVer Version=" + fw_ver);
            if (mPenMsgListener != null) {
                String firWareversion = BytesConvert.bytesToAscii(BytesConvert.hexToBytes(fw_ver));
                mPenMsgListener.onFWVer(firWareversion);
            }
        }

        @Override
        public void onBatInfo(float value) {
            LogUtils.d("onBatInfo v=" + value);
            if (mPenMsgListener != null) {
                //format bat value
                DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // Rounded to one decimal with Locale.ROOT, so the text always uses a dot separator
                // that Float.valueOf can parse; 3.76 becomes 3.8.
                mPenMsgListener.onBatInfo(Float.valueOf(df.format(value)));
            }
        }

        @Override
        public void onOffLineData(int type, int x, int y, int page) {
            LogUtils.d("onOffLineData active=" + type + ", x=" + x + ", y=" + y + ", page=" + page);
            // Offline dots go through the same checkDot stroke checks against mLastDot, but they
            // end at the offline listener.
            checkDot(type, x, y, page, true);
        }

        @Override
        public void onOffLineDataStart(int length) {
            LogUtils.d("onOffLineDataStart");
            if (mPenOfflineDataListener != null) {
                mPenOfflineDataListener.offlineDataSyncStart(length);
            }
        }

        @Override
        public void onOffLineDataStop() {
            LogUtils.d("onOffLineDataStop");
            if (mPenOfflineDataListener != null) {
                mPenOfflineDataListener.offlineDataSyncStop();
            }
        }

        @Override
        public void onOffLineDataLength(int length) {
            LogUtils.d("onOffLineDataLength len=" + length);
            if (mPenOfflineDataListener != null) {
                // QPen lengths are divided by 8 and truncated, so a reported 100 becomes 12; other
                // pens pass the length through unchanged.
                if (isQpen) {
                    mPenOfflineDataListener.offlineDataLength((int)(length/8.0f));
                } else {
                    mPenOfflineDataListener.offlineDataLength(length);
                }
            }
        }

        @Override
        public void onOffLineCurrentDataLength(long length) {
            if (mPenOfflineDataListener != null) {
                mPenOfflineDataListener.onOffLineCurrentDataLength(length);
            }
        }

        @Override
        public void onOffLineDataDelete() {
            LogUtils.d("onOffLineDataDelete");
            if (mPenOfflineDataListener != null) {
                mPenOfflineDataListener.offlineDataDel();
            }
        }

        @Override
        public void onFlashUsedAmount(int amount) {
            LogUtils.d("onFlashUsedAmount dots size=" + amount);
            // The flag left by the last length or used-amount request decides the route. For a
            // length request, only QPen pens report here, with the amount used as the length; for
            // other pens the reply is dropped.
            if (isReqOfflineDataLength) {
                //QPEN usedAmount=Length
                if (isQpen && mPenOfflineDataListener != null) {
                    mPenOfflineDataListener.offlineDataLength(amount);
                }
            } else {
                if (mPenMsgListener != null) {
                    mPenMsgListener.onFlashUsedAmount(amount);
                }
            }
        }

        @Override
        public void error(int error) {
            LogUtils.e("parser error v=" + error);
            // Codes are turned into text only when a dot listener is set; a code not in the switch
            // is logged and not forwarded.
            if (mPenDotListener != null) {
                switch (error) {
                    case ErrorCode.ERR_DOT_DATA_EXCEPTION:
                        mPenDotListener.onError(error, "dot data exception");
                        break;
                    case ErrorCode.ERR_PARSER:
                        mPenDotListener.onError(error, "dot code params exception");
                        break;
                    case ErrorCode.ERR_PAGESIZE_EMPTY:
                        mPenDotListener.onError(error, "pageSize list is null");
                        break;
                    case ErrorCode.ERR_PAGESIZE_OUT_OF_RANGE:
                        mPenDotListener.onError(error, "page is out of pageSize list");
                        break;
                    case ErrorCode.ERR_COORDINATE_EXCEPTION:
                        mPenDotListener.onError(error, "coordinate exception");
                        break;
                    case ErrorCode.ERR_LACK_OF_UP:
                        mPenDotListener.onError(error, "last stroke lack of DotType.Up");
                        break;
                    case ErrorCode.ERR_DISTANCE_TOO_LARGE:
                        mPenDotListener.onError(error, "the distance between tow points is too large");
                        break;
                    case ErrorCode.ERR_UP_DOT_PAGE:
                        mPenDotListener.onError(error, "the up dot page error");
                        break;
                }
            }
        }

        // The begin marker allocates a fresh 36864-byte buffer. Chunks and end markers that come
        // before any begin marker (as when connecting mid-stream) are dropped. The end marker
        // hands the buffer itself to the test listener.
        @Override
        public void onImageData(byte[] imageData) {
            if (imageData != null && (frameDatas != null || imageBeginEnd(imageData) == 0)) {
                if (imageBeginEnd(imageData) == 0) {
                    LogUtils.d("start to receiving image data");
                    frameDatas = new byte[IMAGE_SIZE];
                } else if (imageBeginEnd(imageData) == 1) {
                    // Resetting countOfBitmap here makes the next frame's first chunk land at
                    // offset 0.
                    bNewFrame = false;
                    LogUtils.d("stop to receiving image data (64byte/packet):" + (countOfBitmap * 64) + " length:" + frameDatas.length);
                    countOfBitmap = 0;
                    if (mTestListener != null) {
                        mTestListener.onVideoData(frameDatas);
                    }
                } else {

                    // While a save is running, chunks are skipped without advancing the counter.
                    if (!savingBitmap) {
                        //忽略帧头帧尾
                        int startIndex;
                        // Each chunk lands at countOfBitmap times its own length. With 64-byte
                        // chunks, chunk 575 ends exactly at 36864, and the next start of 36864
                        // wraps to offset 0 with the counter reset.
                        if ((startIndex = countOfBitmap * imageData.length) >= frameDatas.length) {
                            startIndex = 0;
                            countOfBitmap = 0;
                        }
                        System.arraycopy(imageData, 0, frameDatas, startIndex, imageData.length);

                        if (mTestListener != null) {
                            mTestListener.onSaveBmpProgress(countOfBitmap);
                        }

                        countOfBitmap++;
                    }
                }
            }
        }

        @Override
        public void onSerialNumber(String SerialNumber) {
            if (mPenMsgListener != null) {
                mPenMsgListener.onSerialNumber(SerialNumber);
            }
        }

        // The serial device ID and flash callbacks are accepted and ignored.
        @Override
        public void onSerialDevId(int usbId) {
        }

        @Override
        public void onSerialDevFlash(byte[] usbInfo) {
        }

        @Override
        public void onSerialDevSetFlash(int flash) {
        }

        @Override
        public void onSerialDevSetId(int id) {
        }

        @Override
        public void onSerialDevVer(String usbVer) {
            if (mPenMsgListener != null) {
                mPenMsgListener.onMCUVer(BytesConvert.bytesToAscii(BytesConvert.hexToBytes(usbVer)));
            }
        }
    };

    /**
     * Lets a caller that gets raw packets elsewhere run them through this SDK's parsers, picked by
     * a PROTOCOL_ code; results still return through parserListener and checkDot, and an unknown
     * code is ignored.
     */
    public void parseByLocalLib(byte[] bytes, byte version,boolean isQpen) {
        if (version == PROTOCOL_P10) {
            parserP10(bytes, parserListener);
        } else if (version == PROTOCOL_P11) {
            parserP11(bytes, parserListener);
        } else if (version == PROTOCOL_P20) {
            parserP20New(bytes, parserListener,isQpen);
        }else if (version == PROTOCOL_QPEN) {
            parserQPen(bytes, parserListener);
        }

    }

    /**
     * Turns one parsed dot into an NQDot and delivers it. It finds the layout for the page, maps y
     * and the page number, rejects dots outside the page, and then applies stroke rules against
     * mLastDot before choosing the offline or live listener. A rejected dot reports an error
     * through parserListener.error and is not delivered.
     */
    public void checkDot(int active, int x, int y, int page, boolean offline) {
        LogUtils.d("本地SDk初始解析: DotType=" + active
                + ", X=" + x + ", Y=" + y + ", Page=" + page);
        // When no registered range covers the page, this yields the default layout (width 1700,
        // height 2291) rather than null.
        PageSize pageSize = getPageSizeByPage(page);
        if (pageSizeList != null) {
            //在有pageSize集合的时候才进行判断，否则不判断
            if (pageSizeList.size() > 0 && pageSize == null) {
                LogUtils.e("异常 error=117 : type=" + active + ", x=" + x + ", y=" + y + ", page=" + page
                        + ", pageSizeList=" + pageSizeList);
                parserListener.error(ErrorCode.ERR_PAGESIZE_OUT_OF_RANGE);
                return;
            }
        }
        NQDot dot = new NQDot();
        dot.x = x;
        if (mOriginPosition == ORIGIN_POSITION.LEFT_TOP || pageSize != null) {
            if (pageSize != null) {
                if(isQpen || mOriginPosition != ORIGIN_POSITION.LEFT_TOP){
                    dot.y = y;
                }else{
                    // With a top-left origin, non-QPen y is flipped against the page height. With
                    // height 2291, a raw y of 100 becomes 2191. QPen y, and any y with a
                    // left-bottom origin, is passed through unchanged.
                    dot.y = pageSize.height - y;
                }
                //page switch (i.e. pageFrom = 0, but page = 1)
                dot.page = pageSize.pageFrom == 0 ? page - pageSize.pageFrom : page - pageSize.pageFrom + 1;
                // Page numbers become relative to the range. With pageFrom 0 the raw page is kept;
                // with pageFrom 5, raw page 7 becomes 3. The result is then capped at pageTo.
                if (dot.page > pageSize.pageTo) {
                    dot.page = pageSize.pageTo;
                }
                dot.book_width = pageSize.width;
                dot.book_height = pageSize.height;
                dot.bookNum = pageSize.bookNum;
            } else {
                dot.y = y;
                dot.page = page;
                dot.book_width = 1700;
                dot.book_height = 2290;
                dot.bookNum = 1;
            }
        } else {
            dot.y = y;
            dot.page = page;
            dot.book_width = 1700;
            dot.book_height = 2290;
            dot.bookNum = 1;
        }
        dot.time_stamp = System.currentTimeMillis();
        dot.type = active;
        if (pageSize != null) {
            // Checked after the y flip, with inclusive bounds: on a page 1700 wide, x 1700 passes
            // and 1701 is rejected, and so is the negative y produced by flipping a raw y above
            // the height.
            if (dot.y < 0 || dot.y > pageSize.height || dot.x < 0 || dot.x > pageSize.width) {
                LogUtils.e(("exception dot.y=" + dot.y + ", dot.x=" + dot.x
                        + ", pageSize.height=" + pageSize.height + ", pageSize.width=" + pageSize.width)
                        + ", dot.bookNum=" + dot.bookNum + ", page=" + dot.page);
                parserListener.error(ErrorCode.ERR_COORDINATE_EXCEPTION);
                return;
            }
        }
        // 0: pen down, 1: pen move, 2: pen up
        if (active == 0) {
            // A pen down that follows a move on the same page means the previous stroke never got
            // its up dot. A synthetic up is sent to PenDotListener, even for offline data, when
            // that listener is set, and ERR_LACK_OF_UP is reported either way.
            if (mLastDot != null) {
                if (dot.page == mLastDot.page) {
                    if (mLastDot.type == 1) {
                        mLastDot.type = 2;
                        if (mPenDotListener != null) {
                            mPenDotListener.onReceiveDot(mLastDot);
                            LogUtils.e("过滤异常: mLastDot=" + active + ", mLastDot.x=" + mLastDot.x + ", mLastDot.y=" + mLastDot.y + ", Page=" + page);
                            // the listener keeps the up dot it was given
                            mLastDot = new NQDot();
                        }
                        //异常处理，笔按下的时候，上一笔没有抬笔点
                        LogUtils.e("异常 上一笔没有抬笔点");
                        parserListener.error(ErrorCode.ERR_LACK_OF_UP);
                    }
                }
            }
            // The down dot becomes the reference for the following moves; mLastDot is updated
            // field by field, so the delivered dot object is never the same as mLastDot.
            mLastDot.bookNum = dot.bookNum;
            mLastDot.x = dot.x;
            mLastDot.y = dot.y;
            mLastDot.type = dot.type;
            mLastDot.page = dot.page;
            mLastDot.book_width = dot.book_width;
            mLastDot.book_height = dot.book_height;

        } else if (active == 1) {
            // dots
            double distance = Math.sqrt(Math.pow(Math.abs(dot.x - mLastDot.x), 2) + Math.pow(Math.abs(dot.y - mLastDot.y), 2));
            // Jumps of more than 150 are only logged.
            if (distance > 150) {
                LogUtils.e("exception dot exception dist111=" + distance
                        + ", lastDot.x=" + mLastDot.x + ", lastDot.y=" + mLastDot.y
                        + ", current dot.x=" + dot.x + ", dot.y=" + dot.y);
            }
            // A move farther than MAX_DIST_TOW_POINTS is dropped, and mLastDot keeps its old
            // position, so the next move is measured from there: going from (100,100) to (400,500)
            // is a distance of 500 and is rejected. The check is skipped when the last x or y is
            // 0, as after a pen up.
            if (distance > MAX_DIST_TOW_POINTS && mLastDot.x != 0 && mLastDot.y != 0) {
                LogUtils.e("exception dot exception dist=" + distance + ", lastDot.x=" + mLastDot.x
                        + ", lastDot.y=" + mLastDot.y + ", current dot.x=" + dot.x + ", dot.y=" + dot.y);
                parserListener.error(ErrorCode.ERR_DISTANCE_TOO_LARGE);
                return;
            }
            // Only accepted moves update the reference point.
            mLastDot.bookNum = dot.bookNum;
            mLastDot.x = dot.x;
            mLastDot.y = dot.y;
            mLastDot.type = dot.type;
            mLastDot.page = dot.page;
            mLastDot.book_width = dot.book_width;
            mLastDot.book_height = dot.book_height;

        } else if (active == 2) {
            // The up dot takes its coordinates, size, page and type from mLastDot, so the stroke
            // ends at its last accepted point; a page mismatch is reported, but the dot is still
            // delivered.
            if (mLastDot != null) {
                if (dot.page != mLastDot.page) {
                    parserListener.error(ErrorCode.ERR_UP_DOT_PAGE);
                }
                mLastDot.type = 2;
                dot.book_height = mLastDot.book_height;
                dot.book_width = mLastDot.book_width;
                dot.page = mLastDot.page;
                dot.x = mLastDot.x;
                dot.y = mLastDot.y;
                dot.type = mLastDot.type;
                dot.time_stamp = System.currentTimeMillis();
                mLastDot.bookNum = dot.bookNum;
                // Zeroing x and y skips the distance check for the first move of the next stroke;
                // the page and type 2 are kept, and the pen-down check reads them.
                mLastDot.x = 0;
                mLastDot.y = 0;
            }
        }
        // Every dot type ends here, repaired up dots included; the offline flag set by the calling
        // parser callback picks the listener.
        if (offline) {
            if (mPenOfflineDataListener != null) {
                mPenOfflineDataListener.offlineDataDidReceivePenData(dot);
            }
        } else {
            if (mPenDotListener != null) {
                mPenDotListener.onReceiveDot(dot);
            }
        }
    }

    /**
     * Handles what 2 from sendPenBtMsg on the main thread; for the two message types checked below
     * it only logs, and other what values are ignored.
     */
    class BTHandler extends Handler {

        public BTHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2:
                    PenMsg penMsg = (PenMsg) msg.obj;
                    // 4: pen disconnected, 3: pen connection failure
                    if (penMsg.penMsgType == 4 || penMsg.penMsgType == 3) {
                        LogUtils.e("NQPenCtrl", "[BTAdt/mHandler] PenMsgType.PEN_DISCONNECTED or PenMsgType.PEN_CONNECTION_FAILURE");
                    }
                    break;
            }
        }
    }

    /**
     * The loop body runs once per start, because it clears savingBitmap at the end. It writes
     * frameDatas as an 8-bit 192 × 192 BMP named test- plus the HHmmss time into the image cache
     * directory, creating the directory first, so two saves in the same second share a name.
     * onSaveBmpFinish receives the path even when no frame was received and nothing was written.
     */
    class ThreadSaveImage implements Runnable {
        @Override
        public void run() {
            while (savingBitmap) {
                LogUtils.d("to save image data after receive finished");
                Date curDate = new Date();

                String path = FileUtils.CACHE_DIR_IMAGE + "/test-" + TimeUtils.format("HHmmss", curDate) + ".bmp";

                File dir = new File(FileUtils.CACHE_DIR_IMAGE);
                if (!dir.exists()) {
                    FileUtils.createDir(dir);
                }

                if (frameDatas != null) {
                    BitmapUtil.getBmpWith8(frameDatas, path, IMAGE_WIDTH, IMAGE_HEIGHT);
                }

                LogUtils.d("receive image data finished, path=" + path);

                if (mTestListener != null) {
                    mTestListener.onSaveBmpFinish(path);
                }

                savingBitmap = false;
            }
        }
    }

    public void saveBmp() {
        // Starts a save only when none is flagged as running, and does the file writing on a new
        // thread rather than the caller's.
        if (!savingBitmap) {
            savingBitmap = true;
            new Thread(new ThreadSaveImage()).start();
        }
    }

    /**
     * Set on each connect by connectListener to P10.1.0, P11.1.0, P20.1.0 or QPEN.1.0 and passed
     * on to mPenFunction.
     */
    public String mProtVersion = "";
    public ORIGIN_POSITION mOriginPosition = ORIGIN_POSITION.LEFT_TOP;
    // 是否是获取离线数据长度
    public boolean isReqOfflineDataLength = false;
}
