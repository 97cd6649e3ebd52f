/*
 * Reads the product catalogue once from a raw JSON resource and hands out freshly prepared
 * ProductInfo objects for a given type. Listing issues also stores the count of those not yet on
 * the device as the drawer badge.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.basf.corpusmagazine.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The products of the catalogue in res/raw/catalogue.json (type 0 issue, 1 subscription).
 */
public class ProductRepository {
    /**
     * Parsed once and shared by every repository. After a read failure it stays null, so the next
     * call tries again.
     */
    private static ProductInfo[] catalogue;
    private final Context context;

    public ProductRepository(Context context) {
        this.context = context;
        // Run at construction so the badge count is written as soon as the repository exists.
        getProducts(0);
    }

    static synchronized ProductInfo[] catalogue(Context context) {
        if (catalogue == null) {
            try (InputStreamReader reader = new InputStreamReader(context.getResources().openRawResource(R.raw.catalogue), StandardCharsets.UTF_8)) {
                catalogue = new Gson().fromJson(reader, ProductInfo[].class);
            } catch (IOException e) {
                Logger.error("ProductRepository", "Unable to read the catalogue", e);
                return new ProductInfo[0];
            }
        }
        return catalogue;
    }

    public ProductInfo findProduct(long id, int type) {
        // Goes through getProducts, so every lookup builds new objects and, for type 0, rewrites
        // the badge.
        for (ProductInfo product : getProducts(type)) {
            if (product.id == id) {
                return product;
            }
        }
        return null;
    }

    // For issues, the count of those not on the device is stored as the drawer badge.
    public List<ProductInfo> getProducts(int type) {
        List<ProductInfo> products = new ArrayList<>();
        int notOnDevice = 0;
        for (ProductInfo entry : catalogue(context)) {
            if (entry.type == type) {
                ProductInfo product = new ProductInfo(context);
                product.setId(entry.id);
                product.setType(type);
                product.prepare();
                products.add(product);
                // Counts products still of type 0 after prepare, which means not on the device.
                // For example, three issues with one folder present give a badge of 2.
                if (product.getType() == 0) {
                    notOnDevice++;
                }
            }
        }
        if (type == 0) {
            context.getSharedPreferences("Badge New", Context.MODE_PRIVATE).edit().putInt("Badge Count", notOnDevice).apply();
        }
        return products;
    }
}
