/*
 * Billing outcome: mResult is 1 on success, 0 otherwise.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

public class ProductPurchasedEvent {
    public int mResult;
    public ProductInfo mProduct;
}
