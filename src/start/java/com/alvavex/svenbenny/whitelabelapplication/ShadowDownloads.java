/*
 * Changes how DownloadManager answers a download's file URI under Robolectric, using the request
 * that the shadow recorded for that id.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.DownloadManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host side: answers a finished download's own file URI, as the platform this app was written
 * for did, where SDK 35 answers a content://downloads URI.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads extends ShadowDownloadManager {
    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        // When no request was recorded for the id, there is no URI to give.
        if (request == null) {
            return null;
        }
        ShadowRequest shadowRequest = Shadow.extract(request);
        // Only a request whose shadow status is successful yields a URI, which is its destination
        // exactly as given. Pending or failed requests yield null, as unknown ids do.
        return shadowRequest.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? shadowRequest.getDestination() : null;
    }
}
