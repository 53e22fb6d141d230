// Stand-in for Google Play Billing, used because the real library cannot run here (no Play
// Store service in this test process). It keeps its state in memory and answers unpaid unless a
// test's call pays.

package com.android.billingclient.api;

/**
 * A product known to the stand-in: its SKU, type ("inapp" or "subs") and formatted price.
 */
public final class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;

    /**
     * Takes plain values, unlike Play Billing, whose constructor parses one JSON string.
     */
    public SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", type=" + type + ", price=" + price + "}";
    }
}
