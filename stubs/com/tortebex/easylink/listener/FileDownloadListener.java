package com.tortebex.easylink.listener;

/**
 * Stand-in of the PAX reader SDK (see EasyLinkSdkManager).
 */
public interface FileDownloadListener {
    void onDownloadProgress(int current, int total);

    boolean cancelDownload();
}
