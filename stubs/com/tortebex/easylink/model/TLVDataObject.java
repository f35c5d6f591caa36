package com.tortebex.easylink.model;

/**
 * Stand-in of the PAX reader SDK (see EasyLinkSdkManager): one tag and its value.
 */
public class TLVDataObject {
    public final byte[] tag;
    public final byte[] value;

    public TLVDataObject(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }
}
