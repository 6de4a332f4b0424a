/*
 * Delivers pen points as NQDot objects and reports collection errors by type and description.
 */
package com.valtator.aipen.sdk.listener;

import com.valtator.aipen.sdk.bean.NQDot;

public interface PenDotListener {

    /**
     * 接收笔迹数据
     */
    void onReceiveDot(NQDot dot);

    /**
     * 收集错误
     */
    void onError(int type, String desc);
}
