/*
 * Runs the app under Robolectric. It starts a local fulfillment HTTP server, makes bindService
 * return the real binders of three services, launches WhiteLabelActivity and drives the main
 * looper until conditions hold. It also carries out queued DownloadManager requests. launch calls
 * startServer and bindServices before building the activity. completeDownloads relies on
 * bindServices having taken download id 0.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.stubs.FulfillmentServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: the fulfillment stand-in, the services' real
 * binders, the download manager's transfers and the main looper.
 */
public class Host {
    /**
     * Null while no server runs. startServer and stopServer keep it in step.
     */
    public static HttpServer server;
    static ActivityController<WhiteLabelActivity> controller;

    public static void startServer() {
        if (server == null) {
            try {
                // Serves files from stubs/server on port 8089. A start failure is only printed,
                // server stays null, and the next call tries again.
                server = FulfillmentServer.start(8089, new File("stubs/server"));
            } catch (IOException e) {
                System.err.println("fulfillment stand-in not started: " + e);
            }
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Makes bindService hand over each service's own binder, as the platform does, and takes
     * download id 0, which Robolectric hands out first and the platform never does.
     */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
        for (Class<? extends Service> type : java.util.List.of(FulfillmentService.class, FavoritesService.class, MIBDownloadService.class)) {
            Intent intent = new Intent(app, type);
            // Each service is created and bound through Robolectric, and its onBind result is
            // registered for the matching intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.setupService(type).onBind(intent));
        }
    }

    /**
     * Starts the app as the launcher does, with the stand-in server and the services, and waits
     * until the main issue is open and the config is in (or its failure toasted).
     */
    public static ActivityController<WhiteLabelActivity> launch(Intent intent) {
        startServer();
        bindServices();
        controller = Robolectric.buildActivity(WhiteLabelActivity.class, intent).setup();
        WhiteLabelActivity activity = controller.get();
        // Waits up to 20 seconds until the action bar is showing and then either a toast has
        // appeared or the bound fulfillment service reports its config loaded.
        idleUntil(() -> activity.getActionBar().isShowing() && (ShadowToast.shownToastCount() > 0
                || activity.serviceBound && activity.fulfillmentBinder.getService().isConfigLoaded()), 20000);
        return controller;
    }

    /** Ends the launched activity, so that it leaves the event bus. */
    public static void finish() {
        if (controller != null) {
            // Runs the lifecycle steps in platform order, so the destroy callbacks run and the
            // activity leaves the event bus.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Runs the main looper until done holds or the time passes. */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass runs every task now due on the main looper before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The short sleep lets background threads, such as the server and services, make
                // progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and is reported as not done.
                return false;
            }
        }
        return false;
    }

    /** Transfers every pending download from its URL to its destination and broadcasts it. */
    public static void completeDownloads() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids are taken as sequential from 0. For example, the id 0 request plus two real
        // downloads give a count of 3, so ids 1 and 2 are handled.
        for (long id = 1; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(manager.getRequest(id));
            // Already-finished requests are skipped, so calling this again neither fetches nor
            // broadcasts them twice.
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File file = new File(request.getDestination().getPath());
            // The destination's folders may not exist yet, so they are created before the copy.
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast carries the download id, as the platform's completion broadcast does.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
