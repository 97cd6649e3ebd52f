/*
 * Callback interface that DownloadBinder calls once per finished download, for each listener
 * registered under that key.
 */
package com.alvavex.svenbenny.mibkit.services.download;

/**
 * Told on the main thread whether the download of one vertical succeeded.
 */
public interface VerticalDownloadListener {
    void onVerticalDownloaded(String verticalLink, boolean success);
}
