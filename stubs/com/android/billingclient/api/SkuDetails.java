// Stand-in for Google Play Billing (see BillingClient). The store is not reached, so no price is
// known: getPrice() is empty and the amount 0.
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
