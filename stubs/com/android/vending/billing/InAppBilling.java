// Stand-in for Play store in-app billing: unpaid and not subscribed unless a test sets it.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class InAppBilling {
    private static final String TAG = "InAppBilling";
    private static boolean paid;
    private static boolean subscribed;

    /** Tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Tests only. */
    public static void setSubscribed(boolean value) {
        subscribed = value;
    }

    public static void launchPurchaseFlow(Activity activity, String productId, int requestCode) {
        Log.i(TAG, "launchPurchaseFlow " + productId + " " + requestCode);
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))
                .putExtra("productId", productId), requestCode);
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "handleActivityResult " + requestCode + " " + resultCode + " " + data + ": paid " + paid);
        return paid;
    }

    public static boolean isSubscribed() {
        Log.i(TAG, "isSubscribed: " + subscribed);
        return subscribed;
    }
}
