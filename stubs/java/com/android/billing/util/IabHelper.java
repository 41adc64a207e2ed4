// Stand-in for Google Play billing's IabHelper (the billing service is not rebuilt here). It
// answers unpaid: setup succeeds at once, the store starts with no products and no purchases,
// and only a test's own addProduct / addPurchase puts any there. A purchase flow fails at once
// unless a purchase was added for that product.
package com.android.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    /** The response of a purchase that the store does not hold. */
    private static final int RESPONSE_ERROR = 6;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Map<String, SkuDetails> products = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: a product the store offers. */
    public void addProduct(SkuDetails product) {
        products.put(product.getSku(), product);
    }

    /** For tests only: a purchase the store holds, as if it had been paid for. */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : moreSkus) {
            if (querySkuDetails && products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
                new Inventory(details, new ArrayList<Purchase>(purchases.values())));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = purchases.get(sku);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Unpaid: " + sku), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }
    }

    /** No flow waits on an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        purchases.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
    }

    /** There is no service connection to release. */
    public void dispose() {
    }
}
