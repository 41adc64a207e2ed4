// Stand-in for Google Play billing's helper classes (the billing service is not rebuilt here):
// the products and owned purchases a query answers with.
package com.android.billing.util;

import java.util.List;

public class Inventory {
    private final List<SkuDetails> skuDetails;
    private final List<Purchase> purchases;

    Inventory(List<SkuDetails> skuDetails, List<Purchase> purchases) {
        this.skuDetails = skuDetails;
        this.purchases = purchases;
    }

    public List<SkuDetails> getAllSkuDetails() {
        return skuDetails;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
