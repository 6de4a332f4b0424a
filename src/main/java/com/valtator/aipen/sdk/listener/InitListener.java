/*
 * Callback for initialization: success reports the connection type, failure a code and
 * description.
 */
package com.valtator.aipen.sdk.listener;

import com.valtator.aipen.sdk.NQPenSDK;

public interface InitListener {

    void success(NQPenSDK.CONN_TYPE connType);
    void failure(int code, String desc);
}
