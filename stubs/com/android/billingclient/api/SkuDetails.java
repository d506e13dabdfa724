// Stand-in for Google Play Billing (see BillingClient). The store is not reached and lists no
// products, so the stand-in makes no SkuDetails; the type is here for the app's calls.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    /**
     * A fixed empty price, unlike the library, which returns the store's formatted price.
     */
    public String getPrice() {
        return "";
    }

    public String getPriceCurrencyCode() {
        return "";
    }

    public long getPriceAmountMicros() {
        return 0;
    }
}
