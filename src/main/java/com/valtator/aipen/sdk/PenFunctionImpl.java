/*
 * Turns each pen request into a command sent over an IPenComm link, and picks the command bytes by
 * pen family. setProtocolVersion derives a project code from a version string. Each
 * family-specific request then matches that code against the upper-cased class names of
 * Protocol.P10, P11, P20 and QPen. Until both a link and a non-empty project code are set, those
 * requests send nothing and report no error. The MCU version, Bluetooth name, Bluetooth version
 * and serial-number requests need only the link.
 */
package com.valtator.aipen.sdk;

import com.valtator.aipen.sdk.comm.IPenComm;
import com.valtator.aipen.sdk.comm.Protocol;
import com.valtator.aipen.sdk.comm.utils.LogUtils;

/**
 * @detail: 所有笔都支持的接口功能实现
 */
public class PenFunctionImpl implements IPenFunction {

    /**
     * Set only by setProtocolVersion; while it is null or empty, every request that checks the
     * family sends nothing.
     */
    public String mStrProjectCode ;
    public String mStrProtocolVer ;
    public IPenComm mIPenComm ;

    /**
     * Keeps the text before the first dot, upper-cased, so "p20.1.3" gives "P20". A string with no
     * dot leaves the previous code unchanged, and "." splits into an empty array, which the length
     * check skips.
     */
    public void setProtocolVersion(String protocolVer){
        if(protocolVer != null && !"".equals(protocolVer) && protocolVer.contains(".")){
            String[] array = protocolVer.split("\\.");
            if(array != null && array.length > 0){
                mStrProjectCode = array[0].toUpperCase();
            }
        }
    }

    /**
     * Leaves the link null, so every request is ignored until setIPenComm is called.
     */
    public PenFunctionImpl(){

    }

    public PenFunctionImpl(IPenComm iPenComm){
        mIPenComm = iPenComm ;
    }

    public void setIPenComm(IPenComm iPenComm){
        mIPenComm = iPenComm ;
    }

    public String getProjectCode() {
        return mStrProjectCode;
    }

    /**
     * 请求固件版本
     */
    @Override
    public void requestFirWareVersion() {

        LogUtils.d("requestFirWareVersion mIPenComm=" + mIPenComm + ", mStrProjectCode="+mStrProjectCode);

        if (mIPenComm != null && mStrProjectCode != null && !"".equals(mStrProjectCode)) {

            // Matching is a substring test on names such as
            // COM.VALTATOR.AIPEN.SDK.COMM.PROTOCOL$P10, so branch order decides ties: a code of
            // "P1" matches P10 first. P10, P11 and P20 all send the same P20 firmware command, and
            // a code that matches none of them sends nothing.
            if (Protocol.P10.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.P20.COMMAND_FW_VER);

            } else if (Protocol.P11.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.P20.COMMAND_FW_VER);

            } else if (Protocol.P20.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.P20.COMMAND_FW_VER);


            } else if (Protocol.QPen.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.QPen.getQPenCommandFwVer());

            }
        }

    }

    /**
     * sdk版本
     */
    @Override
    public String requestSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }


    @Override
    public String requestMcuVersion() {
        if (mIPenComm != null) {
            mIPenComm.sendCommand(Protocol.P20.COMMAND_READ_MCU_VERSION);
        }
        // Always returns an empty string; this method only sends the read command and does not
        // wait for a reply.
        return "";
    }


    @Override
    public void requestBatInfo() {

    	 LogUtils.d("requestBatInfo mIPenComm=" + mIPenComm + ", mStrProjectCode="+mStrProjectCode);
         if (mIPenComm != null && mStrProjectCode != null && !"".equals(mStrProjectCode)) {
        	 
	        // P10, P11 and P20 share the P20 battery command; here QPen is tested before P20.
	        if (Protocol.P10.class.getName().toUpperCase().contains(mStrProjectCode)) {
	        	mIPenComm.sendCommand(Protocol.P20.COMMAND_BAT_INFO);
	        	
	        } else if (Protocol.P11.class.getName().toUpperCase().contains(mStrProjectCode)) {
	        	mIPenComm.sendCommand(Protocol.P20.COMMAND_BAT_INFO);
	        	
	        } else if (Protocol.QPen.class.getName().toUpperCase().contains(mStrProjectCode)) {
	        	mIPenComm.sendCommand(Protocol.QPen.getQPenCommandBattery());
	        	
	        } else if (Protocol.P20.class.getName().toUpperCase().contains(mStrProjectCode)) {
	        	mIPenComm.sendCommand(Protocol.P20.COMMAND_BAT_INFO);
	        	
	        }
         }
    }


    @Override
    public void requestOfflineDataLength() {

        // Only QPen and P20 are handled, so nothing is sent for P10 or P11; the commands are the
        // same ones getFlashUsedAmount sends.
        if (mIPenComm != null && mStrProjectCode != null && !"".equals(mStrProjectCode)) {

            if (Protocol.QPen.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.QPen.getFlashUsedAmount());

            } else if (Protocol.P20.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.P20.COMMAND_READ_OFFLINE_DATA_LENGTH);

            }
        }
    }

    @Override
    public void requestOfflineDataWithRange(int from, int to) {
        if (mIPenComm != null && mStrProjectCode != null && !"".equals(mStrProjectCode)) {

            if (Protocol.QPen.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.QPen.requestOfflineDataWithRange(from, to));

            } else if (Protocol.P20.class.getName().toUpperCase().contains(mStrProjectCode)) {
                // The P20 branch ignores from and to and sends a fixed command.
                mIPenComm.sendCommand(Protocol.P20.COMMAND_GET_OFFLINE_DATA);

            }
        }
    }


    @Override
    public void requestDeleteOfflineData() {
        if (mIPenComm != null && mStrProjectCode != null && !"".equals(mStrProjectCode)) {

            if (Protocol.QPen.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.QPen.delOfflineData());

            } else if (Protocol.P20.class.getName().toUpperCase().contains(mStrProjectCode)) {
                mIPenComm.sendCommand(Protocol.P20.COMMAND_DELETE_OFFLINE_DATA);

            }
        }
    }

    @Override
    public void editBleDeviceName(String deviceName) {
        // Sent as a plain AT text command, encoded with the platform default charset, with no
        // project-code check.
        if (mIPenComm != null) {
            String dName = "AT+SNAM+" + deviceName;
            mIPenComm.sendCommand(dName.getBytes());
        }
    }

    @Override
    public void requestBleDeviceVersion() {
        if (mIPenComm != null) {
            mIPenComm.sendCommand("AT+GVER".getBytes());
        }
    }


    /**
     * 读取设备序列号
     */
    @Override
    public void readDeviceSerialNumber() {
        // Sends the P20 command for any project code, including when none is set.
        if (mIPenComm != null) {
            mIPenComm.sendCommand(Protocol.P20.COMMAND_READ_DEVICE_SN);
        }
    }


    @Override
    public void getFlashUsedAmount() {
        if (mIPenComm != null && mStrProjectCode != null && !"".equals(mStrProjectCode)) {
                if (Protocol.QPen.class.getName().toUpperCase().contains(mStrProjectCode)){

                    mIPenComm.sendCommand(Protocol.QPen.getFlashUsedAmount());

                } else if (Protocol.P20.class.getName().toUpperCase().contains(mStrProjectCode)) {
                    mIPenComm.sendCommand(Protocol.P20.COMMAND_READ_OFFLINE_DATA_LENGTH);
                }
        }
    }

    @Override
    public void getFlashCapacity() {

        if (mIPenComm != null && mStrProjectCode != null && !"".equals(mStrProjectCode)) {
            if (Protocol.QPen.class.getName().toUpperCase().contains(mStrProjectCode)) {

            } else if (Protocol.P20.class.getName().toUpperCase().contains(mStrProjectCode)) {

            }
        }
    }

    public boolean sendOTAData(byte[] ota, int otaId) {
        // Returns false when no link is set; otherwise returns the link's own result.
        if (mIPenComm != null)
            return mIPenComm.sendOTAData(ota, otaId);
        else
            return false;
    }
}
