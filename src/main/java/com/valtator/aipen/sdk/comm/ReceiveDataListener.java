package com.valtator.aipen.sdk.comm;

/**
 * Raw bytes as a transport receives them from the pen.
 */
public interface ReceiveDataListener {

    void receiveData(byte[] bytes);
}
