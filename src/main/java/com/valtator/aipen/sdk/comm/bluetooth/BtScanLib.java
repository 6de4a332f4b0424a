/*
 * Runs Bluetooth LE discovery for pen devices and reports matches through a ScanListener; it also
 * lists bonded devices and looks up or unbonds a device by MAC address. The single shared instance
 * from getInstance must get a context and listener through init before any scan, because init sets
 * the adapter and the listener that the error paths call. scanDevices(timeout) checks state and
 * permissions, clears the found-device set, posts a timeout Runnable on mHandler and starts the
 * platform scanner. Each advertisement then goes through mScanCallback (Android 6.0 and later) or
 * mLeScanCallback (earlier), which filter it and pass matches to the listener. The scan ends by
 * the timeout Runnable or by stopScanDevices, and either way the listener gets onScanStop;
 * mErrorCode and strManu are fields shared by all these paths and overwritten on each call.
 */
package com.valtator.aipen.sdk.comm.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.valtator.aipen.sdk.ErrorCode;
import com.valtator.aipen.sdk.bean.device.NQBtDevice;
import com.valtator.aipen.sdk.comm.ScanListener;
import com.valtator.aipen.sdk.comm.utils.BytesConvert;
import com.valtator.aipen.sdk.comm.utils.Common;
import com.valtator.aipen.sdk.comm.utils.LogUtils;
import com.valtator.aipen.sdk.comm.utils.ScanRecordUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BtScanLib
{
    public static final String TAG = "BtScanLib";

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    public static volatile BtScanLib instance = null;
    public Context mContext;
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so the
     * first getInstance call must come from a thread with a Looper, and the timeout Runnable later
     * runs on that same thread.
     */
    public final Handler mHandler = new Handler();

    /**
     * Timeout Runnable of the current scan, kept so an explicit stop can cancel it; null when no
     * timeout is pending.
     */
    public Runnable mScanRunnable;
    /**
     * True from a successful start until the timeout or an explicit stop; checkTermsOfUseScan uses
     * it to reject a start while scanning and a stop while idle.
     */
    public boolean mScanning = false;

    /**
     * Devices accepted during the current scan. It is cleared at each start and each explicit stop
     * but not by the timeout, so after a timeout it still holds the last results.
     */
    public Set<BluetoothDevice> mBtDevices = new HashSet<BluetoothDevice>();
    public BluetoothDevice mSelectedDevice;
    public String mSelectedDeviceUuid;
    public Common mCommon;

    public ScanListener mScanListener;
    /**
     * Result of the last check or scan call: 0 for success, -1 before a check completes or after
     * an exception, otherwise an ErrorCode constant.
     */
    public int mErrorCode = -1;

    /**
     * Set by setFilterValue and split on '|' in mScanCallback; mLeScanCallback does not read it.
     */
    public String mFilterValue = "";

    /**
     * Reused buffer holding the text of the current advertisement's manufacturer data; each
     * callback empties it first and copies it into the reported NQBtDevice as extra info.
     */
    public StringBuilder strManu = new StringBuilder();
    /**
     * Matched as a substring of the text BytesConvert.bytesToHex produces, so its letter case must
     * match that output.
     */
    public String mPenMarker="69400001B5A3F393E0A9E50E24DCCA99";


    /**
     * Double-checked locking: the unlocked test skips the lock once the instance exists, and the
     * second test inside the lock keeps two racing threads from each creating one.
     */
    public static BtScanLib getInstance()
    {
        if (null == instance) {
            synchronized (BtScanLib.class) {
                if (instance == null) {
                    instance = new BtScanLib();
                }
            }
        }

        return instance;
    }


    /**
     * Validates a start (enable true) or stop request in a fixed order: scan state first, then
     * adapter, location permission and whether Bluetooth is on. Because state comes first, a
     * second start while scanning reports ERR_RESCAN_SCANNING even if Bluetooth was switched off
     * meanwhile. The code is both returned and stored in mErrorCode; any exception yields -1.
     */
    private int checkTermsOfUseScan(boolean enable)
    {
        // スキャン 初期化チェック
        mErrorCode = -1;
        try
        {
            if (enable)
            {
                // スキャン中に開始した場合
                if (mScanning)
                {
                    mErrorCode = ErrorCode.ERR_RESCAN_SCANNING;

                    return mErrorCode;
                }
            }
            else
            {
                // スキャン状態でない状況で停止が呼ばれた場合。スキャン停止エラー
                if (!mScanning)
                {
                    mErrorCode = ErrorCode.ERR_STOP_SCAN;

                    return mErrorCode;
                }
            }

            // BLE初期化チェック
            if (mBluetoothAdapter == null)
            {
                mErrorCode = ErrorCode.ERR_BT_ADAPTER_IS_NULL;
                return mErrorCode;
            }
            else
            {
                // パーミッションの確認(ACCESS_COARSE_LOCATION)
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // 位置情報が許可されていない場合
                    mErrorCode = ErrorCode.ERR_PERMISSION_NOT_GRANTED;
                    return mErrorCode;
                }

                if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    // 非対応 BT無効機
                    mErrorCode = ErrorCode.ERR_BT_ADAPTER_TURN_OFF;
                    return mErrorCode;
                }
            }

            // 全てのチェックをクリアした場合
            mErrorCode = 0;
            return mErrorCode;
        }
        catch (Exception e)
        {
            mErrorCode = -1;
            LogUtils.e("exception=" + e.getMessage());
            return mErrorCode;
        }
    }

    /**
     * Same checks as checkTermsOfUseScan for getBtDevices, but with no scan-state test and with a
     * null-context test first.
     */
    private int checkTermsOfUseGet()
    {
        mErrorCode = -1;

        try
        {
            if (mContext == null)
            {
                // Context不正
                mErrorCode = ErrorCode.ERR_CONTEXT_IS_NULL;
                return mErrorCode;
            }
            else if (mBluetoothAdapter == null)
            {
                mErrorCode = ErrorCode.ERR_BT_ADAPTER_IS_NULL;
                return mErrorCode;
            }
            else
            {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // 位置情報が許可されていない場合
                    mErrorCode = ErrorCode.ERR_PERMISSION_NOT_GRANTED;
                    return mErrorCode;
                }

                if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    // 非対応 BT無効機
                    mErrorCode = ErrorCode.ERR_BT_ADAPTER_TURN_OFF;
                    return mErrorCode;
                }
            }

            // 全てのチェックをクリアした場合
            mErrorCode = 0;
            return mErrorCode;
        }
        catch (Exception e)
        {
            mErrorCode = -1;

            LogUtils.e("exception:" + e.getMessage());
            return mErrorCode;
        }

    }

    /**
     * Shared worker behind scanDevices(int) and stopScanDevices. A start with timeout 0 returns
     * ERR_SCAN_TIMEOUT_VALUE without telling the listener, while failures of the later checks are
     * also passed to onReceiveException with the code in the message.
     */
    private int scanDevices(boolean enable, int timeout_ms)
    {
        try
        {
            // 初期化
            mErrorCode = -1;

            // スキャン時にタイムアウトが0以下の場合
            if (enable && timeout_ms <= 0)
            {
                mErrorCode = ErrorCode.ERR_SCAN_TIMEOUT_VALUE; // Scan Start Timeoutエラー
                return mErrorCode;
            }

            // スキャン 初期化チェック
            mErrorCode = checkTermsOfUseScan(enable);
            if (mErrorCode != 0)
            {
                String exMessage = "message:error=" + mErrorCode;
                mScanListener.onReceiveException(mErrorCode, exMessage);
                return mErrorCode;
            }

            mErrorCode = -1;

            // On 6.0 and later the LE scanner object must exist before starting or stopping, so a
            // missing scanner is reported as ERR_SCANNER_IS_NULL instead of being skipped silently
            // in startScan or stopScan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Android 6.0以降の場合
                if (mBluetoothAdapter == null)
                {
                    mErrorCode = ErrorCode.ERR_SCANNER_IS_NULL;
                    String exMessage = "message: getBluetoothLeScanner mBluetoothAdapter null, error=" + mErrorCode;
                    mScanListener.onReceiveException(mErrorCode, exMessage);
                    return mErrorCode;
                }
                else if (mBluetoothAdapter.getBluetoothLeScanner() == null)
                {
                    mErrorCode = ErrorCode.ERR_SCANNER_IS_NULL;
                    String exMessage = "message: getBluetoothLeScanner return null, error=" + mErrorCode;
                    mScanListener.onReceiveException(mErrorCode, exMessage);
                    return mErrorCode;
                }
            }

            // For a start, mBtDevices is cleared and mScanning set before startScan runs, so the
            // first results land in an empty set and a repeated start is already rejected.
            if (enable)
            {
                // タイムアウト時のスキャン停止用Runnable定義
                mScanRunnable = new Runnable()
                {
                    // Runs on mHandler's thread once the timeout passes: stops the scanner and
                    // notifies the listener like an explicit stop, but leaves mBtDevices filled.
                    @Override
                    public void run()
                    {
                        mScanning = false;
                        stopScan();
                        mScanRunnable = null;
                        if (mScanListener != null)
                        {
                            mScanListener.onScanStop();
                        }
                    }
                };
                // リスト初期化
                mBtDevices.clear();

                // スキャン開始
                mScanning = true;
                // タイムアウト値後にRunnableを呼び出す設定
                mHandler.postDelayed(mScanRunnable, timeout_ms);

                // スキャン開始
                startScan();
            }
            else
            {
                // タイマ削除
                mHandler.removeCallbacks(mScanRunnable);
                // スキャン停止
                mScanning = false;
                // The pending timeout Runnable was removed just above, so the later timeout cannot
                // stop the scanner again or send a second onScanStop.
                stopScan();
                mScanRunnable = null;
                mBtDevices.clear();
                if (mScanListener != null)
                {
                    mScanListener.onScanStop();
                }
            }

            mErrorCode = 0;
            return mErrorCode;
        }
        catch (Exception e)
        {
            // Clearing mScanning lets the next start pass the state check instead of failing with
            // ERR_RESCAN_SCANNING.
            mErrorCode = -1;
            mScanListener.onReceiveException(mErrorCode, "ScanBtDevices : " + e.getMessage());
            mScanning = false;
            return mErrorCode;
        }
    }

    /**
     * The listener gets onScanStart before the platform scan begins. On 6.0 and later the
     * BluetoothLeScanner runs with mScanCallback, earlier the adapter's LE scan with
     * mLeScanCallback; a null adapter or scanner is skipped after onScanStart was already sent.
     */
    private void startScan()
    {
        if (mScanListener != null)
        {
            mScanListener.onScanStart();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Android 6.0以降の場合
            if (mBluetoothAdapter != null)
            {
                BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (bleScanner != null)
                {
                    bleScanner.startScan(mScanCallback);
                }
            }
        }
        else
        {
            if (mBluetoothAdapter != null)
            {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Must pass the same callback object that startScan used, since the platform identifies the
     * running scan by its callback.
     */
    private void stopScan()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Android 6.0以降の場合
            if (mBluetoothAdapter != null)
            {
                BluetoothLeScanner bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (bleScanner != null)
                {
                    bleScanner.stopScan(mScanCallback);
                }
            }
        }
        else
        {
            if (mBluetoothAdapter != null)
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Must run before scanning. Storing the application context keeps the singleton from holding
     * the caller's context. Returns true only when the device has a Bluetooth adapter; otherwise
     * the adapter stays null and later checks report ERR_BT_ADAPTER_IS_NULL.
     */
    public boolean init(@NonNull Context context, @NonNull ScanListener scanListener)
    {
        boolean bRet = false;

        // 各フィールド初期化
        mCommon = new Common();

        mContext = context.getApplicationContext();
        mScanListener = scanListener;

        // BLEデバイスが存在するかチェック
        // Use this check to determine whether BLE is supported on the device.

        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();


        if (mBluetoothAdapter != null)
        {
            bRet = true;
        }
        return bRet;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            if (strManu != null && strManu.length() > 0) {
                strManu.delete(0, strManu.length());
            }

            if (null != result.getScanRecord()) {
                boolean isPen = false;
                SparseArray<byte[]> manufacturerSpecificData = ScanRecordUtil.parseFromBytes(result.getScanRecord().getBytes())
                        .getManufacturerSpecificData();
                if (null != manufacturerSpecificData) {
                    for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                        int manufacturerId = manufacturerSpecificData.keyAt(i);
                        // Entries are appended with no separator between them; an entry under id
                        // 0x1234 adds "key=1234, value=" followed by its bytes in hex.
                        strManu.append("key=" + Integer.toHexString(manufacturerId) + ", "
                                + "value=" + BytesConvert.bytesToHex(manufacturerSpecificData.get(manufacturerId)));
                        // A device counts as a pen when the hex text of any manufacturer-data
                        // entry contains mPenMarker as a substring, whichever manufacturer id it sits
                        // under.
                        if (BytesConvert.bytesToHex(manufacturerSpecificData.get(manufacturerId)).contains(mPenMarker)) {
                            isPen = true;
                        }
                    }
                }
                if (isPen || (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith("60WS"))) {
                    LogUtils.d(" strManu:" + strManu + ".  DeviceName=" + device.getName() + "  DeviceMac=" + device.getAddress() + " " + " rssi:" + result.getRssi());
                } else {
                    return;
                }
            }
            if (device != null) {

                String[] split = mFilterValue.split("\\|");
                if (!mCommon.isEmptyString(device.getName()) && !mCommon.isEmptyString(device.getAddress())) {
                    if (split == null || split.length == 0) {
                        // mBtDevices is a HashSet, so repeated advertisements from one device do
                        // not grow it, yet the listener still gets onScanResult for every
                        // advertisement.
                        mBtDevices.add(device);
                        NQBtDevice nqBtDevice = new NQBtDevice();
                        nqBtDevice.init(device.getName(), device.getAddress(), result.getRssi());
                        if (strManu != null) {
                            nqBtDevice.setExInfo(strManu.toString());
                        }
                        if (mScanListener != null) {
                            mScanListener.onScanResult(nqBtDevice);
                        }
                    } else {
                        mBtDevices.add(device);
                        NQBtDevice nqBtDevice = new NQBtDevice();
                        nqBtDevice.init(device.getName(), device.getAddress(), result.getRssi());
                        if (strManu != null) {
                            nqBtDevice.setExInfo(strManu.toString());
                        }
                        if (mScanListener != null) {
                            mScanListener.onScanResult(nqBtDevice);
                        }
                    }
                }
            }
        }
    };

    /**
     * Pre-6.0 path with the same pen filter. It differs in that a null device is ignored before
     * any work, and when parsing the raw record returns null the filter is skipped and the device
     * is still reported.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            if (device != null)
            {
                if (strManu != null && strManu.length() > 0) {
                    strManu.delete(0, strManu.length());
                }

                boolean isPen = false;
                if (null != ScanRecordUtil.parseFromBytes(scanRecord)) {
                    SparseArray<byte[]> manufacturerSpecificData = ScanRecordUtil.parseFromBytes(scanRecord)
                            .getManufacturerSpecificData();
                    if (null != manufacturerSpecificData) {
                        for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                            int manufacturerId = manufacturerSpecificData.keyAt(i);
                            strManu.append("key=" + Integer.toHexString(manufacturerId) + ", "
                                    + "value=" + BytesConvert.bytesToHex(manufacturerSpecificData.get(manufacturerId)));
                            if (BytesConvert.bytesToHex(manufacturerSpecificData.get(manufacturerId)).contains(mPenMarker)) {
                                isPen = true;
                            }
                        }
                    }
                    if (isPen || (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith("60WS"))) {
                        LogUtils.d(" strManu:" + strManu + ".  DeviceName=" + device.getName() + "  DeviceMac=" + device.getAddress() + " " + " rssi:" + rssi);
                    } else {
                        return;
                    }
                }

                if (!mCommon.isEmptyString(device.getName())
                        && !mCommon.isEmptyString(device.getAddress()))
                {
                    mBtDevices.add(device);

                    NQBtDevice nqBtDevice = new NQBtDevice();
                    nqBtDevice.init(device.getName(), device.getAddress(), rssi);
                    if (strManu != null) {
                        nqBtDevice.setExInfo(strManu.toString());
                    }
                    if (mScanListener != null) {
                        mScanListener.onScanResult(nqBtDevice);
                    }
                }
            }
        }
    };

    /**
     * Stops only while scanning, so pausing while idle does not report ERR_STOP_SCAN to the
     * listener.
     */
    public void fromOnPause()
    {
        if (mScanning)
        {
            stopScanDevices();
        }
    }

    public void setFilterValue(String filterValue) {
        this.mFilterValue = filterValue;
    }

    public boolean isScanning()
    {
        return mScanning;
    }


    /**
     * Returns 0 once the scan has started, otherwise the error code, which is also kept in
     * mErrorCode.
     */
    public int scanDevices(int timeout_ms)
    {
        return scanDevices(true, timeout_ms);
    }


    /**
     * The 0 timeout is only rejected for starts, so it passes through the worker's first check
     * here.
     */
    public int stopScanDevices()
    {
        return scanDevices(false, 0);
    }

    /**
     * Returns the bonded devices with duplicate addresses removed. It returns null, never an empty
     * list, when a check fails (the listener is told), when there are no bonded devices, or when
     * an exception occurs.
     */
    public ArrayList<BluetoothDevice> getBtDevices()
    {
        try
        {
            // 初期化
            mErrorCode = -1;

            // 初期化チェック
            mErrorCode = checkTermsOfUseGet();
            if (mErrorCode != 0)
            {
                String exMessage
                        = String.format("GetHavePairingedBleDevices : Error code = %d. *this is not exception.", mErrorCode);

                mScanListener.onReceiveException(mErrorCode, exMessage);
                return null;
            }


            ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
            Set<BluetoothDevice> pairedDevices = null;

            if (mBluetoothAdapter != null)
            {
                //  Bluetoothペアリングデバイスを取得
                pairedDevices = mBluetoothAdapter.getBondedDevices();
            }

            if(pairedDevices != null)
            {
                if (pairedDevices.size() > 0)
                {
                    // Loop through paired devices
                    for (BluetoothDevice btDevice : pairedDevices)
                    {
                        deviceList.add(btDevice);
                    }

                    // デバイス重複のチェック(Index)
                    for(int i = deviceList.size() - 1; i > 0; i--)
                    {
                        // The outer loop runs from the last index down to 1, and the inner loop
                        // compares with earlier entries only, stopping once j reaches i. For [A,
                        // B, A], index 2 matches index 0 and is removed, leaving [A, B]. Walking
                        // downward means a removal never shifts an index still to be visited.
                        String strAddr = deviceList.get(i).getAddress();
                        if(strAddr != null)
                        {
                            // 前方のデバイスと比較
                            for(int j = 0; j < deviceList.size() && i != j; j++)
                            {
                                // 重複時は後方を削除
                                if (strAddr.equals(deviceList.get(j).getAddress()))
                                {
                                    deviceList.remove(i);
                                    break;
                                }
                            }
                        }
                    }

                    return deviceList;
                }
            }
        }
        catch (Exception e)
        {
            // mErrorCode here is whatever the check above left, normally 0 once it passed.
            mScanListener.onReceiveException(mErrorCode,"GetHavePairingedBleDevices : " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns null when the adapter or the MAC is null; a malformed address makes getRemoteDevice
     * throw IllegalArgumentException, which is not caught here.
     */
    public BluetoothDevice getRemoteBluetoothDevice(String mac)
    {
        BluetoothDevice bluetoothDevice = null;

        if (null != mBluetoothAdapter && mac != null)
        {
            bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
        }

        return bluetoothDevice;
    }

    /**
     * Calls the device's removeBond method through reflection. true only means the call did not
     * throw, since the method's own return value is ignored; any exception is printed and gives
     * false.
     */
    public boolean removeBond(String mac)
    {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        try {
            Method m = device.getClass()
                    .getMethod("removeBond");
            m.invoke(device);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
