/*
 * Defines the integer status codes used across the SDK: zero for success, -1 for a general
 * failure, 100 to 121 for scanning, adapter, USB and handwriting-data problems, and 211 to 213 for
 * connection failures.
 */
package com.valtator.aipen.sdk;

/**
 * Holds only public static final int constants, which Java compiles into the code that uses them,
 * so changing a number means rebuilding every caller that compares against it.
 */
public class ErrorCode {
    /**
     * Only this code is zero; every other value here is non-zero.
     */
    public static final int SCAN_OK = 0;
    public static final int ERR_SCAN_ERROR = -1;      //扫描/搜索/回放

    public static final int ERR_INIT_ERROR = 100;    //扫描未知错误

    public static final int ERR_RESCAN_SCANNING = 101;    //正在扫描不允许重复扫描

    public static final int ERR_STOP_SCAN = 102;    //停止扫描错误

    public static final int ERR_CONTEXT_IS_NULL = 103;    //Context is null

    public static final int ERR_BT_ADAPTER_IS_NULL = 104;   //蓝牙适配器为空

    public static final int ERR_PERMISSION_NOT_GRANTED = 105; //没有蓝牙/在线搜索/回放等权限

    public static final int ERR_BT_ADAPTER_TURN_OFF = 106;  //蓝牙关闭

    public static final int ERR_SCANNER_IS_NULL = 107;   //扫描器为空

    public static final int ERR_SCAN_TIMEOUT_VALUE = 108;   //扫描超时时间错误(小于1S)

    public static final int ERR_USB_MANAGER_IS_NULL = 109;   //USB管理者为空

    public static final int ERR_DEVICE_LIST_IS_NULL = 110;   //USB设备列表为空

    public static final int ERR_USB_VID_PID_IS_ERROR = 111;   //USBVID/PID错误

    public static final int ERR_USB_INTERFACE_IS_NULL = 112;   //USB接口为空

    public static final int ERR_XY_COORDINATE = 113;   //平面坐标错误

    public static final int ERR_DOT_DATA_EXCEPTION = 114;   //笔迹数据异常

    public static final int ERR_PARSER = 115;   //解析数据异常

    public static final int ERR_PAGESIZE_EMPTY = 116;  // 页面大小为空

    public static final int ERR_PAGESIZE_OUT_OF_RANGE = 117;  // 页面大小超出范围

    public static final int ERR_COORDINATE_EXCEPTION = 118;  // 坐标异常

    public static final int ERR_LACK_OF_UP = 119;  // 缺少UP点

    public static final int ERR_DISTANCE_TOO_LARGE = 120;  // 错误最大距离

    public static final int ERR_UP_DOT_PAGE = 121;  // UP点页码错误





    /**
     * Connection failures have their own range starting at 211, separate from the scan and data
     * codes.
     */
    public static final int ERR_CONN_CONNECT = 211;  //连接失败

    public static final int ERR_CONN_USB_GET = 212;   //获取USB内部bulk/max包失败

    public static final int ERR_CONN_USB_OPEN = 213;   //USB打开失败



}
