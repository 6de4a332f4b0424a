package com.valtator.aipen.sdk.comm;

/**
 * One block of received pen bytes, as queued by the SDK.
 */
public class PathDataClass {
    public byte[] data;

    public PathDataClass(byte[] data) {
        this.data = data;
    }
}
