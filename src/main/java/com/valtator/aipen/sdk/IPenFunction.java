package com.valtator.aipen.sdk;

/**
 * @detail 所有笔都支持的功能
 */
public interface IPenFunction {


    /**
     * 返回固件版本
     */
    void requestFirWareVersion();


    /**
     * 返回SDK 版本
     */
    String requestSdkVersion();

    /**
     * MCU 版本
     */
    String requestMcuVersion();


    /**
     * 返回电池电量，充电状态等信息
     */
    void requestBatInfo();


    /**
     * 获取存储空间已使用量
     */
    void requestOfflineDataLength();


    /**
     * 返回离线笔迹数据 QPen支持
     *
     * @param from 起始地址
     * @param to   结束地址
     */
    void requestOfflineDataWithRange(int from, int to);


    /**
     * 删除脱机数据 QPen支持
     */
    void requestDeleteOfflineData();


    /**
     * 修改蓝牙设备的名称,只支持p20
     *
     * @param deviceName 设备名称
     */
    void editBleDeviceName(String deviceName);


    /**
     * 获取蓝牙的固件版本
     */
    void requestBleDeviceVersion();

    /**
     * 读取设备序列号
     */
    void readDeviceSerialNumber();

    /**
     * 获取存储空间已使用量
     */
    void getFlashUsedAmount();

    /**
     * 获取存储卡容量
     */
    void getFlashCapacity();

}
