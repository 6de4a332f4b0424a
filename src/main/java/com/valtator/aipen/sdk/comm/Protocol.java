/*
 * Builds byte frames for several pen command sets and computes the CRC-8 and CRC-16 checksums that
 * those frames carry. The getSeriCommand builders frame a P11 prefix as 0xFF, the prefix, any
 * payload, then a CRC-8 over every earlier byte. The QPen builders produce the header FF FE, two
 * command bytes, a two-byte payload length, the payload, a CRC-16 high byte then low byte over the
 * command, length and payload, and the trailer FF FD. No method here frames the P20 arrays, and
 * P10 is empty. Every method is static and keeps no state, so the calls need no set order.
 */
package com.valtator.aipen.sdk.comm;

import com.valtator.aipen.sdk.comm.utils.BytesConvert;
import com.valtator.aipen.sdk.comm.utils.LogUtils;

public class Protocol {

    /**
     * The getSeriCommand builders wrap the arrays ending in M_P. No method in this class reads the
     * P_M arrays.
     */
    public static class P11 {
        public final static byte[] COMMAND_READ_DEV_ID_M_P = {(byte)0xFC,0x02,0x01,0x00};
        public final static byte[] COMMAND_READ_DEV_ID_P_M = {(byte)0xFD,0x06,0x02,0x04};
        public final static byte[] COMMAND_READ_FLASH_M_P = {(byte)0xFC,0x02,0x03,0x00};
        public final static byte[] COMMAND_READ_FLASH_P_M = {(byte)0xFD,0x16,0x04,0x14};
        public final static byte[] COMMAND_SET_FLASH_M_P = {(byte)0xFC,0x16,0x05,0x14};
        public final static byte[] COMMAND_SET_FLASH_P_M = {(byte)0xFD,0x03,0x06,0x01};
        public final static byte[] COMMAND_SET_DEV_ID_M_P = {(byte)0xFC,0x05,0x07,0x03};
        public final static byte[] COMMAND_SET_DEV_ID_P_M = {(byte)0xFD,0x0A,0x08,0x01};
        public final static byte[] COMMAND_DEV_VER_M_P    = {(byte)0xFC,0x03,(byte)0xDA,0x01,(byte)0xFF};
        public final static byte[] COMMAND_DEV_VER_P_M    = {(byte)0xFD,0x0A,(byte)0xDB,0x08};
    }

    public static class P20 {
        /**
         * Complete four-byte commands with no checksum. Each starts FF FB, except the
         * serial-number read, which starts FF FC.
         */
        public final static byte[] COMMAND_FW_VER = {(byte)0xFF,(byte)0xFB,(byte)0xA5,(byte)0x00};
        public final static byte[] COMMAND_BAT_INFO = {(byte)0xFF,(byte)0xFB,(byte)0xB1,(byte)0x00};
        public final static byte[] COMMAND_READ_MCU_VERSION = {(byte)0xFF,(byte)0xFB,(byte)0xA6,(byte)0x00};
        public final static byte[] COMMAND_READ_OFFLINE_DATA_LENGTH = {(byte)0xFF,(byte)0xFB,(byte)0xA4,(byte)0x00};
        public final static byte[] COMMAND_GET_OFFLINE_DATA = {(byte)0xFF,(byte)0xFB,(byte)0xA1,(byte)0x00};
        public final static byte[] COMMAND_DELETE_OFFLINE_DATA = {(byte)0xFF,(byte)0xFB,(byte)0xA2,(byte)0x00};
        public final static byte[] COMMAND_READ_DEVICE_SN = {(byte)0xFF,(byte)0xFC,(byte)0x00,(byte)0x00};
    }

    public static class P10 {

    }

    public static class QPen {
        /**
         * 笔固件版本    0004
         */
        public final static byte[] COMMAND_FW_VER_QPEN = {0x00,0x04};
        /**
         * 笔电池电量    0005
         */
        public final static byte[] COMMAND_BAT_INFO_QPEN = {0x00,0x05};
        /**
         * 获取离线笔记数据    0009
         */
        public final static byte[] COMMAND_GET_OFFLINE_DATA_QPEN = {0x00,0x09};
        /**
         * 删除笔上离线笔记数据    0007
         */
        public final static byte[] COMMAND_DELETE_OFFLINE_DATA_QPEN = {0x00,0x07};
        /**
         * 获取笔上flash已使用内存    0008
         */
        public final static byte[] COMMAND_REMAIN_FLASH_QPEN = {0x00,0x08};

        /**
         * 获取笔固件版本
         * @return byte[]
         */
        public static byte[] getQPenCommandFwVer() {
            // Ten-byte frame: FF FE, command 00 04, payload length 00 00, CRC high, CRC low, FF
            // FD.
            byte[] commandData = new byte[10];
            commandData[0] = (byte) 0xFF;
            commandData[1] = (byte) 0xFE;
            commandData[2] = COMMAND_FW_VER_QPEN[0];
            commandData[3] = COMMAND_FW_VER_QPEN[1];
            commandData[4] = 0x00;
            commandData[5] = 0x00;

            // The CRC covers offsets 2 to 5 (command plus length). The FF FE header and the
            // trailer are excluded.
            byte[] crcByte = Protocol.calcCrc16(commandData, 2, 4);
            commandData[6] = (byte) ((crcByte[0]) & 0xFF);
            commandData[7] = (byte) ((crcByte[1]) & 0xFF);
            commandData[8] = (byte) 0xFF;
            commandData[9] = (byte) 0xFD;

            return commandData;
        }
        /**
         * 获取笔电池电量
         * @return byte[]
         */
        public static byte[] getQPenCommandBattery() {
            // Same ten-byte layout as the firmware-version frame, with command 00 05.
            byte[] commandData = new byte[10];
            commandData[0] = (byte) 0xFF;
            commandData[1] = (byte) 0xFE;
            commandData[2] = COMMAND_BAT_INFO_QPEN[0];
            commandData[3] = COMMAND_BAT_INFO_QPEN[1];
            commandData[4] = 0x00;
            commandData[5] = 0x00;

            byte[] crcByte = Protocol.calcCrc16(commandData, 2, 4);
            commandData[6] = (byte) ((crcByte[0]) & 0xFF);
            commandData[7] = (byte) ((crcByte[1]) & 0xFF);
            commandData[8] = (byte) 0xFF;
            commandData[9] = (byte) 0xFD;

            return commandData;
        }

        /**
         * 获取flash已使用内存
         * @return byte[]
         */
        public static byte[] getFlashUsedAmount() {
            // Same ten-byte layout, with command 00 08.
            byte[] commandData = new byte[10];
            commandData[0] = (byte) 0xFF;
            commandData[1] = (byte) 0xFE;
            commandData[2] = COMMAND_REMAIN_FLASH_QPEN[0];
            commandData[3] = COMMAND_REMAIN_FLASH_QPEN[1];
            commandData[4] = 0x00;
            commandData[5] = 0x00;

            byte[] crcByte = Protocol.calcCrc16(commandData, 2, 4);
            commandData[6] = (byte) ((crcByte[0]) & 0xFF);
            commandData[7] = (byte) ((crcByte[1]) & 0xFF);
            commandData[8] = (byte) 0xFF;
            commandData[9] = (byte) 0xFD;

            return commandData;
        }

        /***************************************************************************
         * 协议名称：获取离线笔记数据
         * 功能描述：获取离线点数据
         *
         * @param start  起始位置（4字节）
         * @param length 长度（2字节）
         * @return byte[]
         **************************************************************************/
        public static byte[] requestOfflineDataWithRange(int start, int length) {
            // Sixteen bytes: header 2, command 2, length 2, payload 6 (start 4 plus length 2), CRC
            // 2, trailer 2.
            byte[] commandData = new byte[16];
            commandData[0] = (byte) 0xFF;
            commandData[1] = (byte) 0xFE;
            commandData[2] = COMMAND_GET_OFFLINE_DATA_QPEN[0];
            commandData[3] = COMMAND_GET_OFFLINE_DATA_QPEN[1];

            commandData[4] = 0x00;
            // The payload length is fixed at 6 because start and length always take 4 and 2 bytes.
            commandData[5] = 0x06;
            // Start is written big-endian, so start 0x00010200 becomes 00 01 02 00. Negative
            // values keep their two's-complement bytes.
            commandData[6] = (byte) ((start >> 24) & 0xFF);
            commandData[7] = (byte) ((start >> 16) & 0xFF);
            commandData[8] = (byte) ((start >> 8) & 0xFF);
            commandData[9] = (byte) ((start) & 0xFF);
            // Only the low 16 bits of length survive. For example, 512 becomes 02 00, and 70000
            // (0x11170) becomes 11 70.
            commandData[10] = (byte) ((length >> 8) & 0xFF);
            commandData[11] = (byte) ((length) & 0xFF);

            // Ten bytes from offset 2, covering offsets 2 to 11: command, length and the whole
            // payload.
            byte[] crcByte = Protocol.calcCrc16(commandData, 2, 10);
            commandData[12] = (byte) ((crcByte[0]) & 0xFF);
            commandData[13] = (byte) ((crcByte[1]) & 0xFF);
            commandData[14] = (byte) 0xFF;
            commandData[15] = (byte) 0xFD;

            return commandData;
        }

        /**
         * 删除笔上离线笔记数据
         * @return byte[]
         */
        public static byte[] delOfflineData() {
            // Same ten-byte layout, with command 00 07.
            byte[] commandData = new byte[10];
            commandData[0] = (byte) 0xFF;
            commandData[1] = (byte) 0xFE;
            commandData[2] = COMMAND_DELETE_OFFLINE_DATA_QPEN[0];
            commandData[3] = COMMAND_DELETE_OFFLINE_DATA_QPEN[1];
            commandData[4] = 0x00;
            commandData[5] = 0x00;

            byte[] crcByte = Protocol.calcCrc16(commandData, 2, 4);
            commandData[6] = (byte) ((crcByte[0]) & 0xFF);
            commandData[7] = (byte) ((crcByte[1]) & 0xFF);
            commandData[8] = (byte) 0xFF;
            commandData[9] = (byte) 0xFD;

            return commandData;
        }

    }

    /**
     * Each int becomes lowercase hex, and a single digit gets a leading zero, so {1, 0xAB} gives
     * "01ab". Values above 0xFF give three or more digits, and negatives give eight (two's
     * complement), so the output is fixed-width only when every entry is 0 to 255. An empty array
     * gives "".
     */
    public static String getCommandStr(int[] param) {
        StringBuilder command = new StringBuilder();
        for (int p : param) {
            String str = Integer.toHexString(p);
            if (str.length() == 1) {
                command.append("0");
            }
            command.append(str);
        }
        return command.toString();
    }

    /**
     * get P11 Pen read device id command byte array
     */
    public static byte[] getSeriCommandReadDevId(){
        // Size is 4 prefix bytes + 1 for the 0xFF header + 1 for the CRC = 6 bytes.
        byte[] commandData = new byte[P11.COMMAND_READ_DEV_ID_M_P.length+1+1];
        commandData[0] = (byte) 0xFF;
        System.arraycopy(P11.COMMAND_READ_DEV_ID_M_P,0,commandData,1,P11.COMMAND_READ_DEV_ID_M_P.length);//拷贝指令码
        // Passing length-1 makes the CRC cover bytes 0 to 4, including the 0xFF header but not the
        // empty final slot it fills.
        commandData[commandData.length-1] = calcCrc8(commandData,commandData.length-1);//获取校验码
        return commandData;
    }

    /**
     * get P11 Pen read flash command byte array
     */
    public static byte[] getSeriCommandReadFlash() {
        //0xFF，FC，02,03,00,CRC8
        byte[] commandData = new byte[P11.COMMAND_READ_FLASH_M_P.length+1+1];
        // Six bytes: FF FC 02 03 00 followed by the CRC-8.
        commandData[0] = (byte) 0xFF;
        System.arraycopy(P11.COMMAND_READ_FLASH_M_P,0,commandData,1,P11.COMMAND_READ_FLASH_M_P.length);//拷贝指令码
        commandData[commandData.length-1] = calcCrc8(commandData,commandData.length-1);//获取校验码
        return commandData;
    }

    /**
     * get P11 Pen set flash command byte array (20 bytes of flash data)
     */
    public static byte[] getSeriCommandSetFlash(byte[] flashData){
        //0xFF，FC，16,05,14,...CRC8
        byte[] commandData = new byte[P11.COMMAND_SET_FLASH_M_P.length+1+20+1];
        // Twenty-six bytes, with flashData starting at offset 5. Data longer than 20 bytes throws
        // ArrayIndexOutOfBoundsException. Shorter data leaves zero bytes before the CRC, and the
        // CRC still covers those zeros.
        commandData[0] = (byte) 0xFF;
        System.arraycopy(P11.COMMAND_SET_FLASH_M_P,0,commandData,1,P11.COMMAND_SET_FLASH_M_P.length);//拷贝指令码
        System.arraycopy(flashData,0,commandData,1+P11.COMMAND_SET_FLASH_M_P.length,flashData.length);
        commandData[commandData.length-1] = calcCrc8(commandData,commandData.length-1);//获取校验码
        return commandData;
    }

    /**
     * get P11 Pen set device id command byte array
     */
    public static byte[] getSeriCommandSetDevId(byte[] pidData){
        //0xFF，FC，05,07,03,....CRC8
        byte[] commandData = new byte[P11.COMMAND_SET_DEV_ID_M_P.length+1+pidData.length+1];
        // Size follows pidData.length, so a 3-byte ID gives 4 + 1 + 3 + 1 = 9 bytes.
        commandData[0] = (byte) 0xFF;
        System.arraycopy(P11.COMMAND_SET_DEV_ID_M_P,0,commandData,1,P11.COMMAND_SET_DEV_ID_M_P.length);//拷贝指令码
        System.arraycopy(pidData,0,commandData,1+P11.COMMAND_SET_DEV_ID_M_P.length,pidData.length);
        commandData[commandData.length-1] = calcCrc8(commandData,commandData.length-1);//获取校验码
        return commandData;
    }

    /**
     * get P11 Pen read device version command byte array
     */
    public static byte[] getSeriCommandReadDevVer(){
        //0xFF，FC，03,DA,01,FF,...CRC8
        byte[] commandData = new byte[P11.COMMAND_DEV_VER_M_P.length+1+1];
        // The prefix here is 5 bytes, so the frame is 7 bytes.
        commandData[0] = (byte) 0xFF;
        System.arraycopy(P11.COMMAND_DEV_VER_M_P,0,commandData,1,P11.COMMAND_DEV_VER_M_P.length);//拷贝指令码
        commandData[commandData.length-1] = calcCrc8(commandData,commandData.length-1);//获取校验码
        return commandData;
    }
    //校验码算法
    public static byte calcCrc8(byte[] data, int length) {
        // CRC-8 with polynomial 0x31, initial value 0, most significant bit first and no final
        // XOR. A length of 0 returns 0, and length must not exceed data.length.
        byte crc8 = 0;
        int polynomial = 0x31;
        for (int i = 0; i < length; i++) {
            crc8 ^= data[i];
            for (int j = 0; j < 8; j++) {
                // crc8 is a signed byte, but & 0x80 still tests only its top bit. Casting the
                // shifted int back to byte drops the bit shifted out.
                if ((crc8 & 0x80) != 0) {
                    crc8 = (byte) ((crc8 << 1) ^ polynomial);
                } else {
                    crc8 <<= 1;
                }
            }
        }
        return crc8;
    }

    /**
     * 计算CRC16校验码（多项式公式：x16+x12+x5+1）
     * @param data     需要计算的数组
     * @param offset   要计算的起始位
     * @param len      要计算的长度
     */
    public static byte[] calcCrc16(byte[] data,int offset, int len){
        byte[] crcByte = new byte[2];
        // The register starts at 0. Bits shifted above bit 15 pile up in the int but are never
        // read back, because only bit 15 is tested, and the mask below clears them.
        int sum = 0x0000;
        int poly = 0x1021;
        // Processes data[offset] through data[offset+len-1]. A len of 0 returns 00 00.
        for (int j = 0; j < len; j++) {
            for (int i = 0; i < 8; i++) {
                // Takes the bits of each byte from most significant first, so 0xC5 yields
                // 1,1,0,0,0,1,0,1.
                int bit = ((data[  j+offset]>> (7 - i) & 1) == 1) ? 1 : 0;   //这个为提取16进制位的值。0、1   0xc5=1100-0101
                int c15 = ((sum >> 15 & 1) == 1) ? 1 : 0;  //提取sum第16位的值  0||1

                sum <<= 1; //sum整体左移一位   原值：（0000-）0000-0000-0000-0||1（最高位的值丢弃，0||1为最低位）

                // When the bit leaving the register differs from the input bit, the register is
                // XORed with 0x1021, which is x16+x12+x5+1 without its x16 term.
                if ((c15 ^ bit)==1 ){
                    sum ^= poly;   //sum与poly异或，结果赋值给sum。
                }
            }
        }
        sum &= 0xffff;
        // The high byte comes first, which is why the QPen frames store the CRC big-endian.
        crcByte[0] = (byte) ((sum>>8)&0xFF);
        crcByte[1] = (byte) ((sum)&0xFF);
        // Every CRC computation, and so every QPen frame built, produces one debug log line.
        LogUtils.d("crc="+BytesConvert.bytesToHex(crcByte)+", start="+offset+", len="+len);
        return crcByte;
    }
}
