package com.tortebex.easylink.listener;

/**
 * Stand-in of the PAX reader SDK (see EasyLinkSdkManager): the prompts the reader shows during a transaction.
 */
public interface IReportListener {
    byte[] onReport(byte[] prompt);
}
