// Stand-in for Google Play Billing, used because the real library cannot run here (no Play
// Store service in this test process). It keeps its state in memory and answers unpaid unless a
// test's call pays.

package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKUs and the product type ("inapp" or "subs") to look up.
 */
public final class SkuDetailsParams {

    private final List<String> skusList;
    private final String type;

    private SkuDetailsParams(List<String> skusList, String type) {
        this.skusList = skusList;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    String getType() {
        return type;
    }

    public static final class Builder {
        private List<String> skusList;
        private String type;

        private Builder() {
        }

        /**
         * The list is copied, so later changes by the caller do not change the query.
         */
        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (skusList == null || type == null) {
                throw new IllegalArgumentException("SKU list and type must be set");
            }
            return new SkuDetailsParams(skusList, type);
        }
    }
}
