/*
 * Reports bitmap save progress, the finished file path, and raw video data bytes.
 */
package com.valtator.aipen.sdk.listener;

public interface TestListener {

    void onSaveBmpProgress(int progress);

    void onSaveBmpFinish(String path);

    void onVideoData(byte[] data);
}
