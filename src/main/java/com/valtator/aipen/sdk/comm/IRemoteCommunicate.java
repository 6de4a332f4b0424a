package com.valtator.aipen.sdk.comm;

/**
 * Implemented by the app: in remote mode it gets the pen's raw bytes, tagged 106, to parse
 * elsewhere.
 */
public interface IRemoteCommunicate {

    void sendData(byte type, byte[] data);
}
