/*
 * Bound service whose only job is to return the same DownloadBinder instance from every onBind;
 * that binder holds all download state for the service's lifetime.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MIBDownloadService extends Service {
    private final DownloadBinder binder = new DownloadBinder();

    public IBinder onBind(Intent intent) {
        return binder;
    }
}
