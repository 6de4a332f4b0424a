package com.valtator.aipen.sdk.bean.device;

/**
 * A Bluetooth pen found by a scan. Type becomes "spp" in init, as for the older NQSppDevice.
 */
public class NQBtDevice extends NQDeviceBase {

    public String name;
    public String mac;
    public int rssi;

    public void init(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        super.setType("spp");
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
