/*
 * Runs one Bluetooth serial (RFCOMM) link to a pen through a shared singleton that implements
 * IPenComm. connect() resolves the pen's MAC through BtScanLib. connectBtDevice then checks that
 * the device lists DEVICE_UUID and that the preconditions hold, and starts two threads: a
 * BTClientThread, which connects with retries and passes each received chunk to the
 * ReceiveDataListener, and a MonitorInputStreamThread, which forces cleanUp when a requested
 * shutdown stalls. Outgoing messages go into a shared queue and are written by WriteRunnable tasks
 * on a thread pool, but only while the status is CONNECTED. These threads share the status,
 * socket, stream and thread fields, and disconnect() waits until both threads have cleared their
 * own fields. init() has to run first: until then the connection checks fail with code 2.
 */
package com.valtator.aipen.sdk.comm.bluetooth.spp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valtator.aipen.sdk.bean.device.NQBtDevice;
import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.comm.ConnectState;
import com.valtator.aipen.sdk.comm.DeviceConnectListener;
import com.valtator.aipen.sdk.comm.IPenComm;
import com.valtator.aipen.sdk.comm.ReceiveDataListener;
import com.valtator.aipen.sdk.comm.bean.MessageBean;
import com.valtator.aipen.sdk.comm.bluetooth.BtScanLib;
import com.valtator.aipen.sdk.comm.utils.Common;
import com.valtator.aipen.sdk.comm.utils.LogUtils;
import com.valtator.aipen.sdk.comm.utils.TypeConversion;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class PenCommSpp implements IPenComm {

    public static final String TAG = "PenCommSpp";
    public final int SCAN_TIME_OUT = 6000;
    public Context mContext;
    /**
     * Called from worker threads as well as the caller's thread. connectState comes from
     * BTClientThread and from disconnectBtDevice. The exception handlers call receiveException
     * without a null check.
     */
    public DeviceConnectListener mConnectListener;
    /**
     * receiveData runs on BTClientThread, once per read that returns bytes. When this is null,
     * received bytes are discarded.
     */
    public ReceiveDataListener mReceiveDataListener;
    /**
     * Last result code, overwritten by the checks, by connect and disconnect and by
     * BTClientThread. 0 means success and -1 an exception or an unfinished step. It is also the
     * code handed to receiveException.
     */
    public int mErrorCode;
    // 连接的笔
    public BluetoothDevice mSelectedDevice;
    /**
     * Kept from connect() whatever the outcome. getConnectedDevice returns it only while the
     * status is CONNECTED.
     */
    public NQBtDevice mConnectedDevice;
    // 连接笔的uuid
    public String mSelectedDeviceUuid;
    /**
     * Gate for WriteRunnable's loop. Each task sets it true on start. connectBtDevice,
     * disconnectBtDevice and cleanUp set it false, which ends any running write loop at its next
     * check.
     */
    public volatile boolean mWritable = true;
    /**
     * A LinkedBlockingQueue lets sendMessage add on caller threads while WriteRunnable tasks poll
     * on pool threads.
     */
    public Queue<MessageBean> mMessageBeanQueue;
    public Common mCommon;
    // 获取蓝牙连接状态的线程
    public volatile BTClientThread mBtClientThread;
    /**
     * Socket and streams of the current link. BTClientThread creates or replaces them,
     * WriteRunnable writes to outputStream, and cleanUp closes and nulls them.
     */
    public BluetoothSocket bluetoothSocket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Both thread fields are volatile because disconnectBtDevice spins until each thread sets its
     * own field to null. A non-null pair means a link is running.
     */
    public volatile MonitorInputStreamThread mMonitorInputStreamThread;
    public ExecutorService mExecutorService;
    /**
     * Taken from BluetoothManager in init. When it is null the checks report 2 and sendMessage
     * drops messages silently.
     */
    public BluetoothAdapter mBluetoothAdapter;
    public static volatile PenCommSpp instance;
    /**
     * Volatile because several threads read it. Only FREE and CONNECTED are ever assigned in this
     * class, and sending is allowed only in CONNECTED.
     */
    public volatile STATUS mCurrStatus;
    /**
     * A device must list this UUID in getUuids() for connectBtDevice to accept it. Its string form
     * later opens the RFCOMM socket.
     */
    public static final ParcelUuid DEVICE_UUID =
            new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists. The inner
     * check stops two threads that both saw null from each building one. volatile makes the
     * finished object visible to other threads.
     */
    public static PenCommSpp getInstance() {
        if (instance == null) {
            synchronized (PenCommSpp.class) {
                if (instance == null) {
                    instance = new PenCommSpp();
                }
            }
        }
        return instance;
    }

    /**
     * Nothing touches Bluetooth until init. The cached pool makes a new thread for a write task
     * when none is idle.
     */
    public PenCommSpp() {
        mMessageBeanQueue = new LinkedBlockingQueue<>();
        mErrorCode = 0;
        mBtClientThread = null;
        mExecutorService = Executors.newCachedThreadPool();
        mCurrStatus = STATUS.FREE;
    }

    private int checkTermsOfUseGet() {
        mErrorCode = -1;
        try {
            if ((mContext != null) && (mConnectListener != null)) {
                // Blue tooth (BT) adapter
                if (mBluetoothAdapter == null) {
                    mErrorCode = 2;
                    return mErrorCode;
                }
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    mErrorCode = 4;
                    return mErrorCode;
                }
                mErrorCode = 0;
            } else {
                mErrorCode = 2;
            }
            return mErrorCode;
        } catch (Exception e) {
            mErrorCode = -1;
            mConnectListener.receiveException(mErrorCode, "CheckTermsOfUseGet : " + e.getMessage());
            return mErrorCode;
        }
    }

    /**
     * Returns the first failing precondition. A missing context or listener, or a null adapter,
     * gives 2; ungranted coarse location permission gives 3; a disabled default adapter gives 4;
     * otherwise 0. For example, with everything set and permitted but Bluetooth off, the result is
     * 4. Any exception gives -1 and is reported. It runs in connectBtDevice and again when
     * BTClientThread starts.
     */
    private int checkTermsOfUseConnect() {
        mErrorCode = -1;
        try {
            if ((mContext != null) && (mConnectListener != null)) {
                // Blue tooth (BT) adapter
                if (mBluetoothAdapter == null) {
                    mErrorCode = 2;
                } else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mErrorCode = 3;
                } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    mErrorCode = 4;
                } else {
                    mErrorCode = 0;
                }
            } else {
                mErrorCode = 2;
            }
        } catch (Exception e) {
            mErrorCode = -1;
            mConnectListener.receiveException(mErrorCode, "CheckTermsOfUseConnect : " + e.getMessage());
        }
        return mErrorCode;
    }

    private int connectBtDevice(BluetoothDevice device) {
        return connectBtDevice(device, DEVICE_UUID);
    }

    /**
     * Returns 1 for a null device or UUID, and -1 when the device lists no UUIDs or an exception
     * occurs. It returns 7 when the UUID is not listed, the check's code when a precondition
     * fails, 8 while an earlier link's threads exist, and 0 once both threads start. A 0 only
     * means the attempt began: the socket's outcome arrives later through connectState or
     * receiveException.
     */
    private int connectBtDevice(BluetoothDevice device, ParcelUuid deviceParcelUuid){
        boolean uuidFound = false;
        try {
            mErrorCode = -1;
            if (device != null && deviceParcelUuid != null) {
                // getUuids() gives the device's cached service UUIDs and can be null. The call
                // then returns -1 without any connect attempt.
                if (device.getUuids() == null) {
                    LogUtils.e(TAG, "device.getUuids() return null");
                } else {
                    for (ParcelUuid uuid : device.getUuids()) {
                        if (uuid.equals(deviceParcelUuid)) {
                            uuidFound = true;
                            break;
                        }
                    }
                    if (!uuidFound) {
                        mErrorCode = 7;
                    } else {
                        mErrorCode = checkTermsOfUseConnect();
                        if (mErrorCode == 0) {
                            // Both threads clear their own fields when they end, so a new link can
                            // start only after the previous pair has fully stopped.
                            if (mBtClientThread == null && mMonitorInputStreamThread == null) {
                                mErrorCode = -1;
                                // Ends any write loop left from an earlier link. The flag becomes
                                // true again when the next WriteRunnable starts.
                                mWritable = false;
                                mSelectedDevice = device;
                                mSelectedDeviceUuid = deviceParcelUuid.toString();
                                mBtClientThread = new BTClientThread();
                                mBtClientThread.start();
                                // The monitor holds the client thread so it can check isAlive and
                                // the time stamped by exit() or by the latest read.
                                mMonitorInputStreamThread = new MonitorInputStreamThread(mBtClientThread);
                                mMonitorInputStreamThread.start();
                                return 0;
                            }else {
                                mErrorCode = 8;
                            }
                        }
                    }
                }
            }else {
                mErrorCode = 1;
            }
            return mErrorCode;
        } catch (Exception e) {
            mErrorCode = -1;
            mConnectListener.receiveException(mErrorCode, "ConnectBtDevice : " + e.getMessage());
            return mErrorCode;
        }
    }


    /**
     * Asks both threads to exit, then blocks the caller in a spin until each has nulled its field,
     * reports CONN_STATE_CLOSED and returns 0. With no running pair it returns 9. A client thread
     * blocked in read ends only after cleanUp closes the socket, whether the monitor or a read
     * failure triggers it.
     */
    private int disconnectBtDevice() {
        try {
            mErrorCode = -1;
            mWritable = false;
            if ((mBtClientThread != null) && (mMonitorInputStreamThread != null)) {
                mBtClientThread.exit();
                mMonitorInputStreamThread.exit();
                // Each flag latches once its field has been seen null, so the two threads may end
                // in either order.
                boolean[] threadEnded = {false, false};
                do {
                    if (mBtClientThread == null) {
                        threadEnded[0] = true;
                    }
                    if (mMonitorInputStreamThread == null) {
                        threadEnded[1] = true;
                    }
                } while (!threadEnded[0] || !threadEnded[1]);
                mBtClientThread = null;
                mMonitorInputStreamThread = null;
                mSelectedDevice = null;
                mSelectedDeviceUuid = null;
                if (mConnectListener != null) {
                    // BTClientThread does not report a disconnect it was asked for, so the closed
                    // state is sent here, on the caller's thread.
                    mConnectListener.connectState(ConnectState.CONN_STATE_CLOSED);
                }
                return 0;
            } else {
                mErrorCode = 9;
            }
            return mErrorCode;
        } catch (Exception e) {
            mConnectListener.receiveException(mErrorCode, "DisconnectBleDevice : " + e.getMessage());
            return -1;
        }
    }

    /******************* public interface start************************ */
    @Override
    public int startScanDevice() {
        // Scanning is delegated to BtScanLib, and its result code is returned unchanged.
        return BtScanLib.getInstance().scanDevices(SCAN_TIME_OUT);
    }

    @Override
    public void stopScan() {
        BtScanLib.getInstance().stopScanDevices();
    }

    @Override
    public void connect(NQDeviceBase nqDeviceBase) {
        // The cast throws ClassCastException for any device that is not an NQBtDevice.
        NQBtDevice device = (NQBtDevice) nqDeviceBase;
        mConnectedDevice = device;
        // The int result of connectBtDevice is not returned to the caller.
        connectBtDevice(BtScanLib.getInstance().getRemoteBluetoothDevice(device.getMac()));
    }

    @Override
    public void disconnect() {
        disconnectBtDevice();
    }

    @Override
    public NQDeviceBase getConnectedDevice() {
        return mCurrStatus == STATUS.CONNECTED ? mConnectedDevice : null;
    }

    @Override
    public void sendCommand(byte[] value) {
        // No status check here: sendMessage drops the command unless the link is CONNECTED.
        sendMessage(new MessageBean(value));
    }

    @Override
    public boolean sendOTAData(byte[] value, int otaId) {
        // Returns false when not connected and true once the data is queued; true does not mean it
        // has been written.
        if (mCurrStatus != STATUS.CONNECTED) {
            return false;
        }
        sendMessage(new MessageBean(value));
        return true;
    }

    /******************* public interface end************************ */

    @Override
    public void unInit() {}

    /**
     * Supplies the context and listeners the checks require, the Common helper that BTClientThread
     * uses, and the adapter. It returns this so the call can be chained onto getInstance().
     */
    public PenCommSpp init(Context context,
                            DeviceConnectListener connectListener,
                            ReceiveDataListener dataListener) {
        mCommon = new Common();
        this.mContext = context;
        this.mConnectListener = connectListener;
        this.mReceiveDataListener = dataListener;
        BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = btManager.getAdapter();
        return this;
    }

    /**
     * Each accepted message joins the shared queue, and a new WriteRunnable is submitted for it.
     * Tasks drain the same queue, so one task may send messages queued by other calls, and a later
     * task may find the queue empty and end at once. When the status is not CONNECTED or there is
     * no adapter, the message is dropped.
     */
    public void sendMessage(MessageBean msgBean){
        try {
            if(mCurrStatus == STATUS.CONNECTED){
                if(mBluetoothAdapter == null){
                    return;
                }
                mMessageBeanQueue.add(msgBean);
                mExecutorService.submit(new WriteRunnable());
            }else {
                Log.i("blue", "the blue is not connected !");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private enum STATUS{
        DISCOVERING,
        CONNECTED,
        FREE
    }

    private void setCurrStatus(STATUS status){
        LogUtils.e("blue", "set curr status = " + status.name());
        this.mCurrStatus = status;
    }

    /**
     * Sends queued messages on a pool thread until the queue is empty, mWritable turns false or a
     * write fails. STRING messages go through a character writer with a line break after them, and
     * CHAR messages through the same writer without one. BYTE messages go straight to the socket
     * stream. A failed write sets the status to FREE, so sendMessage refuses messages until the
     * status is CONNECTED again.
     */
    private class WriteRunnable implements Runnable {
        public WriteRunnable() {
        }

        @Override
        public void run() {
            MessageBean msgBean;
            mWritable = true;
            // Spins until the link is CONNECTED or mWritable is cleared. Since sendMessage submits
            // only while CONNECTED, this normally passes at once.
            while(mCurrStatus != STATUS.CONNECTED && mWritable){}
            // Built per task over the current outputStream and never closed, so the socket stream
            // stays open. It encodes text with the platform's default charset. Every message is
            // flushed at once, so nothing is left buffered when the task ends.
            BufferedWriter bw = new BufferedWriter
                    (new OutputStreamWriter(outputStream));
            while(mWritable){
                msgBean = mMessageBeanQueue.poll();
                // The queue is drained: this runnable ends, and the next message submits another.
                if (msgBean == null) {
                    break;
                }
                if(MessageBean.TYPE.STRING == msgBean.mTYPE){
                    try {
                        bw.write(msgBean.text);
                        bw.newLine();
                        bw.flush();
                        LogUtils.d(TAG, "send string message: " + msgBean.text);
                    } catch (IOException e) {
                        LogUtils.e("blue", "WriteRunnable onConnectionLost");
                        setCurrStatus(STATUS.FREE);
                        break;
                    }
                }else if(MessageBean.TYPE.CHAR == msgBean.mTYPE){
                    try {
                        bw.write(msgBean.data);
                        bw.flush();
                        LogUtils.d(TAG, "send char message: " + msgBean.data+", "+String.valueOf(msgBean.data));
                    } catch (IOException e) {
                        LogUtils.e("blue", "WriteRunnable onConnectionLost Exception 1");
                        setCurrStatus(STATUS.FREE);
                        break;
                    }
                }else if(MessageBean.TYPE.BYTE == msgBean.mTYPE){
                    try {
                        outputStream.write(msgBean.bytes);
                        outputStream.flush();
                        LogUtils.d(TAG, "send char message: " + msgBean.data+", "+TypeConversion.byte2hex(msgBean.bytes));
                    } catch (IOException e) {
                        LogUtils.e("blue", "WriteRunnable onConnectionLost Exception 2");
                        setCurrStatus(STATUS.FREE);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Watchdog that acts only after exit(). It ends once the client thread is gone. If that thread
     * is still alive more than 1000 ms after its timerStart, it runs cleanUp once, closing the
     * socket so a blocked read fails. For example, with exit() at time 0 and no read afterwards,
     * polls near 500 and 1000 ms see no more than 1000 ms. The poll near 1500 ms forces cleanUp.
     */
    private class MonitorInputStreamThread extends Thread {
        public Boolean exitFlg;
        public BTClientThread btClientThread;
        public boolean forceQuited;

        private MonitorInputStreamThread(BTClientThread btClientThread) {
            this.exitFlg = false;
            this.forceQuited = false;
            this.btClientThread = btClientThread;
        }

        private void exit() {
            this.exitFlg = true;
        }

        @Override
        public void run() {
            // Polls every 500 ms. Nothing happens until exit() has been called.
            while (true) {
                try {
                    Thread.sleep(500L);
                    if (this.exitFlg) {
                        if (this.btClientThread == null) {
                            break;
                        }
                        if (!this.btClientThread.isAlive()) {
                            break;
                        }
                        // force a clean up when the client thread does not quit in time
                        if (System.currentTimeMillis() - this.btClientThread.getTimerStart() > 1000L && !this.forceQuited) {
                            this.forceQuited = true;
                            cleanUp();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions, such as an interrupted sleep, are reported, and polling
                    // continues.
                    mConnectListener.receiveException(mErrorCode, "MonitorInputStreamThread : " + e.getMessage());
                }
            }
            // Clearing the outer field releases disconnectBtDevice's wait and lets connectBtDevice
            // start a new pair.
            mMonitorInputStreamThread = null;
        }
    }

    /**
     * Opens the link, then reads until a disconnect is requested, the thread is interrupted, or a
     * round of connect attempts fails. A read failure that no disconnect caused leads to a fresh
     * socket and a new round. Every path ends with cleanUp and with mBtClientThread cleared.
     */
    private class BTClientThread extends Thread {
        public boolean disconnectRequested;
        /**
         * Stamped by the first exit() call and before each blocking read; the monitor measures its
         * one-second grace from it.
         */
        public long timerStart;

        private BTClientThread() {
            this.disconnectRequested = false;
            this.timerStart = 0L;
        }

        private long getTimerStart() {
            return this.timerStart;
        }

        /**
         * Only the first call stamps the time, so repeated exit() calls do not push back the
         * monitor's forced cleanup.
         */
        private void exit() {
            if (!this.disconnectRequested) {
                this.disconnectRequested = true;
                this.timerStart = System.currentTimeMillis();
            }
        }

        @Override
        public void run() {
            super.run();
            boolean isConnectOk = true;
            try {
                // On failure the code is reported and cleanUp also tells the monitor to exit.
                // Clearing mBtClientThread lets a new pair start once the monitor has ended too.
                mErrorCode = checkTermsOfUseConnect();
                if (mErrorCode != 0) {
                    mConnectListener.receiveException(mErrorCode, String.format("BTClientThread-1 : Error code = %d , *this is not exception.", mErrorCode));
                    disconnectRequested = false;
                    cleanUp();
                    mBtClientThread = null;
                    return;
                }

                // The target needs a non-empty address, and a name and UUID that
                // mCommon.isEmptyString does not flag. Otherwise it is forgotten and reported with
                // mErrorCode still 0 from the check above.
                if (mSelectedDevice == null || (mCommon.isEmptyString(mSelectedDevice.getName()) || mSelectedDevice.getAddress().length() <= 0) || mCommon.isEmptyString(mSelectedDeviceUuid)) {
                    mSelectedDevice = null;
                    mSelectedDeviceUuid = null;
                    mConnectListener.receiveException(mErrorCode, "BTClientThread-1 : No device are found. *this is not exception.");
                    disconnectRequested = false;
                    cleanUp();
                    mBtClientThread = null;
                    return;
                }
            } catch (Exception e){
                // An exception during the checks is only reported; the thread still goes on to the
                // connect step.
                mConnectListener.receiveException(mErrorCode, "BTClientThread-1 : " + e.getMessage());
            }
            try{
                LogUtils.d(TAG, "start to connect SPP");
                // An insecure RFCOMM socket does not require an authenticated pairing key.
                bluetoothSocket = mSelectedDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mSelectedDeviceUuid));
                while (true) {
                    if (Thread.interrupted()) {
                        LogUtils.e(TAG, "The current thread has been interrupted");
                        break;
                    }
                    if (disconnectRequested) {
                        break;
                    }
                    // FREE while connecting makes sendMessage drop messages until the link is up.
                    setCurrStatus(STATUS.FREE);
                    if(bluetoothSocket == null){
                        LogUtils.e(TAG, "bluetoothSocket is null");
                        break;
                    }
                    isConnectOk = true;
                    // Up to three connect() calls, for i = 0, 1 and 2. The first success leaves
                    // the loop, and only a failure at i = 2 marks the round failed. For example,
                    // fail, fail, succeed logs two retries and proceeds as connected.
                    for(int i = 0; i <= 2; i++){
                        try{
                            if(i > 0 && i<=2){
                                LogUtils.e(TAG, "bluetoothSocket retry connect");
                            }
                            bluetoothSocket.connect();
                            break;
                        } catch (Exception e) {
                            if(i >= 2){
                                isConnectOk = false;
                                LogUtils.e(TAG, "bluetoothSocket connect exception");
                                break;
                            }
                        }
                    }
                    if(!isConnectOk){
                        LogUtils.e(TAG, "bluetoothSocket connect timeout");
                        // The pen could not be reached: the link ends, which the app hears as
                        // state 0 unless it asked for the disconnect itself.
                        if (!disconnectRequested) {
                            mConnectListener.connectState(ConnectState.CONN_STATE_CLOSED);
                        }
                        break;
                    }
                    LogUtils.d(TAG, "bluetoothSocket connect success");
                    try{
                        inputStream = bluetoothSocket.getInputStream();
                        outputStream = bluetoothSocket.getOutputStream();
                        // The status turns CONNECTED before the listener hears of it, so a send
                        // made from inside connectState is accepted.
                        setCurrStatus(STATUS.CONNECTED);
                        mConnectListener.connectState(ConnectState.CONN_STATE_CONNECTED);

                        while (true) {
                            if(Thread.interrupted()){
                                break;
                            }
                            if(disconnectRequested){
                                break;
                            }
                            byte[] buffer = new byte[32 * 1024];
                            // Stamped before the blocking read. A forced cleanup therefore comes
                            // more than a second after the latest read start or after exit(),
                            // whichever is later.
                            timerStart = System.currentTimeMillis();
                            int size = inputStream.read(buffer, 0, buffer.length);
                            byte[] value = null;
                            // Every read that returns bytes reaches the listener, as a fresh copy
                            // of just those bytes, not the 32768-byte buffer. -1 at end of stream
                            // is a read failure.
                            if (size == 20) {
                                value = Arrays.copyOfRange(buffer, 0, 20);
                                if (mReceiveDataListener != null) {
                                    mReceiveDataListener.receiveData(value);
                                }
                            }else if( size == 7){
                                value = Arrays.copyOfRange(buffer, 0, 7);
                                if (mReceiveDataListener != null) {
                                    mReceiveDataListener.receiveData(value);
                                }
                            }else if( size == 4){
                                value = Arrays.copyOfRange(buffer, 0, 4);
                                if (mReceiveDataListener != null) {
                                    mReceiveDataListener.receiveData(value);
                                }
                            }else if (size > 0) {
                                value = Arrays.copyOfRange(buffer, 0, size);
                                if (mReceiveDataListener != null) {
                                    mReceiveDataListener.receiveData(value);
                                }
                            }else if (size < 0) {
                                throw new IOException("end of stream");
                            }
                        }
                    }catch (Exception e) {
                        // After a requested disconnect, the failure comes from cleanUp closing the
                        // socket. Nothing is reported, and the outer loop then breaks on
                        // disconnectRequested.
                        if(!disconnectRequested){
                            mConnectListener.receiveException(mErrorCode, "BTClientThread-2 : " + e.getMessage());
                            LogUtils.e(TAG, e.getMessage());
                            // If closing or recreating the socket throws, the exception leaves
                            // both loops for the outer handler. That handler reports it as
                            // BTClientThread-3 and ends the thread.
                            setCurrStatus(STATUS.FREE);
                            // The failed socket cannot connect again, so a new one replaces it.
                            bluetoothSocket.close();
                            bluetoothSocket = mSelectedDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(mSelectedDeviceUuid));
                        }
                        // A read failure that was not caused by a disconnect request goes back to
                        // the outer loop, which marks the status FREE and connects again on the new
                        // socket.
                        continue;
                    }
                }
            } catch (Exception e) {
                mConnectListener.receiveException(mErrorCode, "BTClientThread-3 : " + e.getMessage());
            } finally {
                // cleanUp closes whatever is still open and sets FREE. Clearing the field releases
                // disconnectBtDevice's wait, and the monitor ends at its next poll.
                cleanUp();
                mBtClientThread = null;
            }
        }
    }

    /**
     * Runs on the client thread, and once more from the monitor when it forces a shutdown. Closing
     * the socket first makes a read blocked on it fail. Each resource is nulled after closing, so
     * a second call skips it. If a close throws, the steps after it, setting FREE among them, are
     * skipped and the exception is reported.
     */
    private void cleanUp() {
        LogUtils.d(TAG, "clean up");
        try {
            mWritable = false;
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (mMonitorInputStreamThread !=null && mMonitorInputStreamThread.isAlive()) {
                mMonitorInputStreamThread.exit();
            }
            setCurrStatus(STATUS.FREE);
        } catch (Exception e) {
            mConnectListener.receiveException(mErrorCode, "BTClientThread-4" + " : " + e.getMessage());
        }
    }
}
