/*
 * Fetches the app config from a base URL in a string resource on a background thread, caches it
 * and hands it to ConfigListeners. Clients reach the service through FulfillmentBinder.getService.
 * markDownloadComplete sends one completion report on its own thread. Every result comes back
 * through a main-thread Handler, and the listener list, cache and fetching flag have no locking,
 * so callers are expected to use the main thread as well.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.basf.corpusmagazine.R;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the app config on create and reports completed downloads; listeners run on the main thread.
 */
public class FulfillmentService extends Service {
    private static final String TAG = FulfillmentService.class.getSimpleName();

    private final IBinder binder = new FulfillmentBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<FulfillmentApi.ConfigListener> configListeners = new ArrayList<>();
    /**
     * Endpoint paths are appended directly, so this base URL must end with a separator.
     */
    private String serverUrl;
    /**
     * Stays null until a fetch succeeds; a failed fetch also stores null here.
     */
    private AppConfig config;
    /**
     * True while a fetch thread is outstanding, so requestConfig does not start a second fetch.
     */
    private boolean fetching;

    public class FulfillmentBinder extends Binder {
        public FulfillmentService getService() {
            return FulfillmentService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serverUrl = getString(R.string.fulfillment_server_url);
        fetchConfig();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    public AppConfig getConfig() {
        return config;
    }

    public void requestConfig(FulfillmentApi.ConfigListener listener) {
        if (config != null) {
            // A cached config is delivered synchronously, before requestConfig returns, and the
            // listener is not stored.
            listener.onConfigLoaded(config);
            return;
        }
        // Queued listeners stay registered after delivery, and a later fetch calls them again
        // unless they are removed.
        configListeners.add(listener);
        // If the fetch started by onCreate is still running, this only waits for it; after a
        // failed fetch it starts a retry.
        if (!fetching) {
            fetchConfig();
        }
    }

    public void removeConfigListener(FulfillmentApi.ConfigListener listener) {
        configListeners.remove(listener);
    }

    private void fetchConfig() {
        fetching = true;
        new Thread(() -> {
            AppConfig result = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "config").openConnection();
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // Gson maps the response body onto AppConfig; an empty body leaves result
                    // null.
                    result = new Gson().fromJson(reader, AppConfig.class);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Unable to fetch the config", e);
            }
            AppConfig loaded = result;
            handler.post(() -> {
                fetching = false;
                // A null result is also passed to listeners, so they must treat null as a failure.
                config = loaded;
                // Iterates over a copy, so a listener may call removeConfigListener or
                // requestConfig during the callback without a ConcurrentModificationException.
                for (FulfillmentApi.ConfigListener listener : new ArrayList<>(configListeners)) {
                    listener.onConfigLoaded(loaded);
                }
            });
        }, TAG).start();
    }

    public void markDownloadComplete(long downloadId, int mibId, FulfillmentApi.DownloadListener listener) {
        new Thread(() -> {
            boolean success = false;
            try {
                // For example, download id 42 requests serverUrl + "downloads/42/complete".
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "downloads/" + downloadId + "/complete").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // For example, mibId 7 sends the body mibId=7.
                    out.write(("mibId=" + mibId).getBytes(StandardCharsets.UTF_8));
                }
                // Any 2xx status counts as success: 204 / 100 = 2, while 302 / 100 = 3 and fails.
                success = connection.getResponseCode() / 100 == 2;
            } catch (Exception e) {
                Logger.error(TAG, "Unable to post download complete", e);
            }
            boolean done = success;
            handler.post(() -> {
                // The listener receives exactly one of the two callbacks, on the main thread.
                if (done) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            });
        }, TAG).start();
    }
}
