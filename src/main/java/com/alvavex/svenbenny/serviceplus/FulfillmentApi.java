/*
 * Groups two callback interfaces: one receives a loaded AppConfig, the other reports whether a
 * download-complete request succeeded or failed.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

public interface FulfillmentApi {
    interface ConfigListener {
        void onConfigLoaded(AppConfig config);
    }

    interface DownloadListener {
        void onSuccess();

        void onFailure();
    }
}
