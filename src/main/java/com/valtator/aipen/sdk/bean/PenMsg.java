package com.valtator.aipen.sdk.bean;

/**
 * A message about a pen's Bluetooth link. penMsgType 3 is a connection failure, 4 a disconnect.
 */
public class PenMsg {
    public String pen_mac_address;
    public int penMsgType;
}
