/*
 * Reports offline data sync: the start with a total length, each received point as an NQDot, the
 * stop, deletion, and length updates.
 */
package com.valtator.aipen.sdk.listener;

import com.valtator.aipen.sdk.bean.NQDot;

public interface PenOfflineDataListener {

    void offlineDataSyncStart(long length);

    void offlineDataSyncStop();

    void offlineDataDidReceivePenData(NQDot penData);

    void offlineDataDel();

    void offlineDataLength(long length);

    void onOffLineCurrentDataLength(long length);

}
