/*
 * Integer codes for the connection life cycle, running 0 to 3 from closed through connecting and
 * connected to disconnecting.
 */
package com.valtator.aipen.sdk.comm;

public class ConnectState {
    /**
     * 当前处于未连接状态
     */
    public static final int CONN_STATE_CLOSED = 0;
    /**
     * 当前处于连接中状态
     */
    public static final int CONN_STATE_CONNECTING = 1;
    /**
     * 当前处于连接状态
     */
    public static final int CONN_STATE_CONNECTED = 2;
    /**
     * 当前处于正在断开中状态
     */
    public static final int CONN_STATE_DISCONNECTING = 3;
}
