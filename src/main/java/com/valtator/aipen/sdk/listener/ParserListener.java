/*
 * Receives values parsed from pen data, including identity and version strings, battery level,
 * stroke points, offline transfer progress and deletion, flash usage, image bytes, error codes and
 * serial-device results.
 */
package com.valtator.aipen.sdk.listener;

/**
 * Callbacks for parsed pen data. Live and offline points share the same type, x, y and page
 * shape.
 */
public interface ParserListener {

    void onEditName(String name);

    void bleVersion(String ver);

    void onDispatchActiveCode(int code);

    /**
     * Points arrive here as four primitive ints, whereas PenDotListener receives them wrapped in
     * an NQDot.
     */
    void onDot(int type, int x, int y, int page);

    void onInfoVer(String message);

    void onBatInfo(float info);

    void onOffLineData(int type, int x, int y, int page);

    void onOffLineDataStart(int length);

    void onOffLineDataStop();

    void onOffLineDataLength(int length);

    /**
     * Takes a long, while the other offline length callbacks in this interface take an int.
     */
    void onOffLineCurrentDataLength(long length);

    void onOffLineDataDelete();

    void onFlashUsedAmount(int amount);

    void error(int ret);

    void onImageData(byte[] data);

    void onSerialNumber(String sn);

    void onSerialDevId(int id);

    void onSerialDevFlash(byte[] images);

    void onSerialDevSetFlash(int ret);

    void onSerialDevSetId(int ret);

    void onSerialDevVer(String ver);
}
