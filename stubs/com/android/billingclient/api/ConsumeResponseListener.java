// Stand-in for Google Play Billing, used because the real library cannot run here (no Play
// Store service in this test process). It keeps its state in memory and answers unpaid unless a
// test's call pays.

package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
