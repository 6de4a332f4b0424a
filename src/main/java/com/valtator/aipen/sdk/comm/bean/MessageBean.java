package com.valtator.aipen.sdk.comm.bean;

/**
 * One message for a Bluetooth link: text, a single char or raw bytes, as mTYPE says.
 */
public class MessageBean {

    public enum TYPE {
        STRING, CHAR, BYTE
    }

    public TYPE mTYPE;
    public String text;
    public char data;
    public byte[] bytes;

    public MessageBean(byte[] bytes) {
        this.mTYPE = TYPE.BYTE;
        this.bytes = bytes;
    }
}
