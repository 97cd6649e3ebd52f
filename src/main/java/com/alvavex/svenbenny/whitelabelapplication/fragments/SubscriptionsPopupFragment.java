/*
 * Dialog that lists subscription products with name, price and currency. A tap starts the billing
 * flow for the chosen one.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.basf.corpusmagazine.R;

import java.util.List;
import java.util.Locale;

/**
 * The subscription products; a tap purchases one.
 */
public class SubscriptionsPopupFragment extends DialogFragment {
    public static SubscriptionsPopupFragment newInstance() {
        return new SubscriptionsPopupFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is captured by the click handler, so which indexes the same products the labels
        // were built from.
        List<ProductInfo> products = AppController.getInstance().getProductRepository().getProducts(1);
        String[] labels = new String[products.size()];
        for (int i = 0; i < labels.length; i++) {
            ProductInfo product = products.get(i);
            // Prices are in millionths of the currency unit. For example, 2990000 with EUR shows
            // "2.99 EUR", and Locale.US keeps the decimal point a dot.
            labels[i] = String.format(Locale.US, "%s (%.2f %s)", product.getName(), product.getPrice() / 1e6, product.getCurrency());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.store_subscriptions)
                .setItems(labels, (dialog, which) -> AppController.getInstance().purchase(getActivity(), products.get(which)))
                .create();
    }
}
