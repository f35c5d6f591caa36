package com.tortebex.easylink.model;

/**
 * Stand-in of the PAX reader SDK (see EasyLinkSdkManager).
 */
public class DataModel {
    public enum DataType { CONFIGURATION_DATA, TRANSACTION_DATA }
}
