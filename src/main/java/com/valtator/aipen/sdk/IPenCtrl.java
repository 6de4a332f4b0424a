package com.valtator.aipen.sdk;

import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.listener.PenConnectListener;
import com.valtator.aipen.sdk.listener.PenDotListener;
import com.valtator.aipen.sdk.listener.PenOfflineDataListener;

/**
 * @detail 对外的接口功能
 */
public interface IPenCtrl extends IPenFunction {

    /**
     * 开始扫描设备
     */
    int startScanDevice();

    /**
     * 手动停止扫描
     */
    void stopScan();


    /**
     * 连接设备
     *
     * @param device 设备
     */
    void connect(NQDeviceBase device);


    /**
     * 断开连接设备
     */
    void disconnect();


    /**
     * 获取当前的设备
     *
     * @return
     */
    NQDeviceBase getConnectedDevice();

    /**
     * 结果监听回调
     *
     * @param dotListener
     */
    void setDotListener(PenDotListener dotListener);


    /**
     * 脱机数据通知,只支持QPen
     *
     * @param penOfflineDataListener
     */
    void setPenOfflineDataListener(PenOfflineDataListener penOfflineDataListener);

    /**
     * 扫描和连接结果回调
     *
     * @param penConnectListener
     */
    void setPenConnectListener(PenConnectListener penConnectListener);


}
