/*
 * Handles vertical download requests from bound clients. startDownload registers the caller's
 * listener, and only the first request for a key queues work on a single background thread whose
 * queue is ordered by priority. The worker fetches the key as a URL into a temporary zip, unzips
 * it into the download directory with Decompressor and deletes the temporary file. It then posts
 * to the main thread, which clears the pending key and notifies every listener registered for that
 * key. The listener map and the pending set have no locking, so all public calls are expected on
 * the main thread.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.utils.Decompressor;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads and unzips vertical zips one at a time, higher priority first. Called and reporting
 * on the main thread; a download is keyed by issue url + vertical link.
 */
public class DownloadBinder extends Binder {
    private static final String TAG = DownloadBinder.class.getSimpleName();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Sets stay in the map after a download finishes; only removeListener takes a listener out.
     */
    private final Map<String, Set<VerticalDownloadListener>> listeners = new HashMap<>();
    /**
     * Holds the keys whose download is queued or running, so a second request for the same key
     * does not queue another task.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * With one core thread and one maximum thread, downloads run strictly one after another. If no
     * task is running, a new task starts at once; priority only orders the tasks waiting behind
     * it.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    DownloadBinder() {
        // Lets the idle worker thread end after 30 seconds; the next execute starts a new thread.
        executor.allowCoreThreadTimeOut(true);
    }

    public void startDownload(String issueUrl, String userAgent, String downloadDirectory, String verticalLink, VerticalDownloadListener listener, int priority) {
        // The listener is added even when this key is already pending, so a caller who arrives
        // late still receives the result.
        addListener(issueUrl, verticalLink, listener);
        // Set.add returns false for a key already present, so a repeat call only registers its
        // listener and its priority is ignored.
        if (pending.add(issueUrl + verticalLink)) {
            executor.execute(new Download(priority, () -> download(issueUrl, userAgent, downloadDirectory, verticalLink)));
        }
    }

    public void addListener(String issueUrl, String verticalLink, VerticalDownloadListener listener) {
        Set<VerticalDownloadListener> set = listeners.get(issueUrl + verticalLink);
        if (set == null) {
            listeners.put(issueUrl + verticalLink, set = new LinkedHashSet<>());
        }
        set.add(listener);
    }

    public void removeListener(String issueUrl, String verticalLink, VerticalDownloadListener listener) {
        Set<VerticalDownloadListener> set = listeners.get(issueUrl + verticalLink);
        if (set != null) {
            set.remove(listener);
        }
    }

    private void download(String issueUrl, String userAgent, String downloadDirectory, String verticalLink) {
        // The same concatenation serves as the map key and as the URL opened below.
        String key = issueUrl + verticalLink;
        boolean success = false;
        File zip = null;
        try {
            // The temporary file is deleted below after success or after an IOException.
            zip = File.createTempFile("vertical", ".zip");
            HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            // Both streams close before disconnect runs. An HTTP error status makes getInputStream
            // throw IOException, which reaches the catch with success still false.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                Decompressor.copy(in, out);
            } finally {
                connection.disconnect();
            }
            // The result is what unzip reports, which is true only if the destination exists as a
            // directory afterwards.
            success = Decompressor.unzip(zip, new File(downloadDirectory));
        } catch (IOException e) {
            Logger.error(TAG, "Unable to download " + key, e);
        }
        if (zip != null) {
            zip.delete();
        }
        // Copied into an effectively final local so the lambda can capture it.
        boolean result = success;
        mainHandler.post(() -> {
            // The pending key is cleared before listeners run, so a listener that calls
            // startDownload again for the same key queues a new download.
            pending.remove(key);
            Set<VerticalDownloadListener> set = listeners.get(key);
            if (set != null) {
                for (VerticalDownloadListener listener : set) {
                    listener.onVerticalDownloaded(verticalLink, result);
                }
            }
        });
    }

    /**
     * Queue element that pairs the real work with a priority so PriorityBlockingQueue can order
     * it.
     */
    private static class Download implements Runnable, Comparable<Download> {
        final int priority;
        final Runnable task;

        Download(int priority, Runnable task) {
            this.priority = priority;
            this.task = task;
        }

        public int compareTo(Download other) {
            // The reversed subtraction puts larger priorities at the head. For example, this
            // priority 5 against other priority 1 gives 1 - 5 = -4, so 5 sorts first.
            return other.priority - priority;
        }

        public void run() {
            task.run();
        }
    }
}
