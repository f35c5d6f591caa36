package com.tortebex.easylink.device;

/**
 * Stand-in of the PAX reader SDK (see EasyLinkSdkManager): the reader to connect to.
 */
public class DeviceInfo {
    public enum CommType { BLUETOOTH }

    private final String address;

    /**
     * The simulated reader is found by its address alone; the link type and name are not needed.
     */
    public DeviceInfo(CommType commType, String name, String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
