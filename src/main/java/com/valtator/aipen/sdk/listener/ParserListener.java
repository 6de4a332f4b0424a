package com.valtator.aipen.sdk.listener;

/**
 * Callbacks for parsed pen data. Live and offline points share the same x, y, force and type
 * shape.
 */
public interface ParserListener {

    void onEditName(String name);

    void bleVersion(String ver);

    void onDispatchActiveCode(int code);

    void onDot(int x, int y, int force, int type);

    void onInfoVer(String message);

    void onBatInfo(float info);

    void onOffLineData(int x, int y, int force, int type);

    void onOffLineDataStart(int count);

    void onOffLineDataStop();

    /**
     * Offline data length arrives as an int here, but the current length below is a long.
     */
    void onOffLineDataLength(int code);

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
