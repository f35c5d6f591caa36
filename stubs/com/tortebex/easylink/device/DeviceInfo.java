package com.tortebex.easylink.device;

/**
 * Stand-in of the PAX reader SDK (see EasyLinkSdkManager): the reader to connect to.
 */
public class DeviceInfo {
    public enum CommType { BLUETOOTH }

    private final CommType commType;
    private final String name;
    private final String address;

    public DeviceInfo(CommType commType, String name, String address) {
        this.commType = commType;
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
