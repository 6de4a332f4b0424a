/*
 * Delivers pen device information: name, Bluetooth and firmware and MCU versions, battery level,
 * flash usage and serial number.
 */
package com.valtator.aipen.sdk.listener;

public interface PenMsgListener {

    void onEditName(String name);

    void bleVersion(String version);

    void onFWVer(String version);

    void onMCUVer(String version);

    void onBatInfo(float battery);

    void onFlashUsedAmount(int amount);

    void onSerialNumber(String serialNumber);

}
