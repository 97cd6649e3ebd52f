/*
 * Wraps a catalogue entry. prepare copies the name, price, currency and MIB fields from the
 * catalogue entry with the same id and type. It also marks the product as on the device when a
 * folder named by its id exists in the external files directory.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

import java.io.File;

/**
 * A catalogue product; also the catalogue entry Gson reads (the transient fields aside).
 * An issue whose MIB folder is on the device has type 4.
 */
public class ProductInfo {
    private transient Context context;
    private transient String mibPath;
    long id;
    int type;
    String name;
    long price;
    String currency;
    int mibId;
    /**
     * Relative path that AppController.download appends to the fulfillment server URL.
     */
    String mibUrl;

    public ProductInfo(Context context) {
        this.context = context;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getId() {
        return String.valueOf(id);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        // For example, id 42 of type 0 with folder <external files>/42 present has mibPath set, so
        // this reports 4.
        return mibPath != null ? 4 : type;
    }

    public String getName() {
        return name;
    }

    public long getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMibPath() {
        return mibPath;
    }

    public void prepare() {
        for (ProductInfo entry : ProductRepository.catalogue(context)) {
            // There is no break, so with duplicate id and type the last entry wins. With no match
            // the fields keep their old values, so name stays null on a new product.
            if (entry.id == id && entry.type == type) {
                name = entry.name;
                price = entry.price;
                currency = entry.currency;
                mibId = entry.mibId;
                mibUrl = entry.mibUrl;
            }
        }
        File folder = new File(context.getExternalFilesDir(null), getId());
        // Only issues (type 0) can be marked as on the device. Any other type always clears
        // mibPath.
        mibPath = type == 0 && folder.isDirectory() ? folder.getPath() : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
