/*
 * Central app singleton. init stores the application context, reads the session-tracking flag and
 * builds the product repository, and download, purchase and acceptInclusiveIssue all depend on
 * these. Session starts and ends are posted as analytics events on the default EventBus. A
 * purchase remembers its product until the billing result comes back through onActivityResult,
 * which downloads a bought issue and posts a ProductPurchasedEvent.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.android.vending.billing.InAppBilling;
import com.basf.corpusmagazine.R;

import de.greenrobot.event.EventBus;

public class AppController {
    private static final String TAG = AppController.class.getSimpleName();
    /**
     * Request code passed to the billing flow and matched in onActivityResult. Results carrying
     * any other code are ignored.
     */
    private static final int PURCHASE_REQUEST = 10001;
    private static AppController instance;

    private Context context;
    private ProductRepository productRepository;
    private boolean sessionTrackingEnabled;
    private long sessionStart;
    /**
     * Product whose billing flow is open. purchase sets it, and it is cleared once its result has
     * been handled.
     */
    private ProductInfo pendingPurchase;

    /**
     * Synchronized so that two threads calling it at the same time cannot each create an instance.
     */
    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept in place of the caller's, so a passed Activity is not
        // held after it ends.
        this.context = context.getApplicationContext();
        sessionTrackingEnabled = context.getResources().getBoolean(R.bool.session_tracking_enabled);
        productRepository = new ProductRepository(this.context);
    }

    public void release() {
        // After release, onActivityResult ignores every result because nothing is pending, and
        // download and acceptInclusiveIssue need init to run again.
        pendingPurchase = null;
        productRepository = null;
        context = null;
    }

    public boolean isSessionTrackingEnabled() {
        return sessionTrackingEnabled;
    }

    public void startSessionTracking() {
        sessionStart = SystemClock.elapsedRealtime();
        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = "Session Started";
        EventBus.getDefault().post(event);
    }

    public void stopSessionTracking() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = "Session Ended";
        // Length in whole seconds from elapsedRealtime, which keeps counting during deep sleep.
        // For example, 95500 ms after the start gives "95". Without an earlier
        // startSessionTracking, sessionStart is 0 and the length is counted from boot.
        event.mParameters.put("session length", String.valueOf((SystemClock.elapsedRealtime() - sessionStart) / 1000));
        EventBus.getDefault().post(event);
    }

    public ProductRepository getProductRepository() {
        return productRepository;
    }

    public void acceptInclusiveIssue(int id) {
        // Inclusive issues are looked up among type 0 products only. A missing id is logged and
        // nothing is downloaded.
        ProductInfo product = productRepository.findProduct(id, 0);
        if (product == null) {
            Logger.error(TAG, "No inclusive issue " + id);
        } else {
            download(product);
        }
    }

    public void download(ProductInfo product) {
        // The URL is the fulfillment_server_url string with the product's mibUrl appended as it
        // is. The file goes into the app's external files directory as <id>.mib, for example
        // 42.mib.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(context.getString(R.string.fulfillment_server_url) + product.mibUrl))
                .setTitle(product.getName())
                .setDestinationInExternalFilesDir(context, null, product.getId() + ".mib");
        long downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // The download id and MIB id are stored under keys built from the product id, for example
        // 42_downloadID and 42_MibId.
        context.getSharedPreferences("AlvaVexStoreItemViewStates", Context.MODE_PRIVATE).edit()
                .putLong(product.getId() + "_downloadID", downloadId)
                .putInt(product.getId() + "_MibId", product.mibId)
                .apply();
    }

    public void purchase(Activity activity, ProductInfo product) {
        pendingPurchase = product;
        InAppBilling.launchPurchaseFlow(activity, product.getId(), PURCHASE_REQUEST);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST || pendingPurchase == null) {
            return;
        }
        ProductPurchasedEvent event = new ProductPurchasedEvent();
        event.mProduct = pendingPurchase;
        // The billing result is reduced to 1 for success and 0 for anything else.
        event.mResult = InAppBilling.handleActivityResult(requestCode, resultCode, data) ? 1 : 0;
        // Cleared before the download and the post, so a repeated result for the same request
        // finds nothing pending and is dropped.
        pendingPurchase = null;
        // Only a successful purchase of a type 0 product starts a download, and type 0 is an issue
        // not yet on the device. Subscriptions (type 1) and issues already on the device (type 4)
        // are not downloaded.
        if (event.mResult == 1 && event.mProduct.getType() == 0) {
            download(event.mProduct);
        }
        // Posted on failure as well as success, so listeners can read mResult.
        EventBus.getDefault().post(event);
    }
}
