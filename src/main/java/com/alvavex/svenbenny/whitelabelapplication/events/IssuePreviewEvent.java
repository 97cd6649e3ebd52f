/*
 * Asks the Library to show one product, or all issues again.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

public class IssuePreviewEvent {
    public ProductInfo mProduct;
    public boolean mOnlyThisProduct;
}
