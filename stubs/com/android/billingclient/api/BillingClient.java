// Stand-in for Google Play Billing, used because the real library cannot run here (no Play
// Store service in this test process). It keeps its state in memory and answers unpaid unless a
// test's call pays.

package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory billing client. Every answer is posted to the main looper. The products, the
 * unconsumed purchases and the "pay next" flag are static, shared by all clients of the process,
 * and only change through the test-control methods below and the billing calls themselves.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Value of purchaseState in the purchase JSON for a paid purchase. */
    private static final int PURCHASE_STATE_PURCHASED = 0;

    /** Products by SKU, in the order they were added. */
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    /** Unconsumed purchases by token, and the product type of each. */
    private static final Map<String, Purchase> unconsumed = new LinkedHashMap<>();
    private static final Map<String, String> unconsumedTypes = new LinkedHashMap<>();
    private static boolean payNext = false;
    private static boolean failNextSetup = false;
    /** Not cleared by reset, so order ids and tokens stay unique for the whole process. */
    private static int purchaseCounter = 0;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored, unlike Play Billing, whose client binds to the Play Store
        // service through it.
        return new Builder();
    }

    // ====================== Test control ======================================================

    /**
     * Makes a product known, or replaces the one with the same SKU. type is SkuType.INAPP or
     * SkuType.SUBS; price is the formatted price text, e.g. "$0.99".
     */
    public static synchronized void addProduct(String sku, String type, String price) {
        products.put(sku, new SkuDetails(sku, type, price));
    }

    /**
     * Makes the next launchBillingFlow that reaches payment pay. A flow answered with
     * ITEM_ALREADY_OWNED does not use the flag up.
     */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * Makes the next startConnection answer BILLING_UNAVAILABLE, as a device whose store service
     * is not ready; later ones answer OK again.
     */
    public static synchronized void failNextSetup() {
        failNextSetup = true;
    }

    /**
     * Adds a paid, unconsumed purchase of sku without a billing flow, as if it was left over from
     * an earlier run. Its type is that of the added product, or in-app when the SKU is unknown.
     */
    public static synchronized Purchase addUnconsumedPurchase(String sku) {
        SkuDetails details = products.get(sku);
        String type = details != null ? details.getType() : SkuType.INAPP;
        return createPurchase(sku, type, null);
    }

    /**
     * A copy of the unconsumed purchases, oldest first.
     */
    public static synchronized List<Purchase> getUnconsumedPurchases() {
        return new ArrayList<>(unconsumed.values());
    }

    /**
     * Clears the products, the unconsumed purchases and the "pay next" and "fail next setup" flags.
     */
    public static synchronized void reset() {
        products.clear();
        unconsumed.clear();
        unconsumedTypes.clear();
        payNext = false;
        failNextSetup = false;
    }

    // ====================== Billing calls =====================================================

    public void startConnection(final BillingClientStateListener listener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            result = failNextSetup
                    ? result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable (stand-in)")
                    : result(BillingResponseCode.OK, "Billing setup finished (stand-in)");
            failNextSetup = false;
        }
        mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    /**
     * Does nothing, so later calls still answer and onBillingServiceDisconnected is never called,
     * unlike Play Billing, where calls on a closed client fail.
     */
    public void endConnection() {
    }

    /**
     * Answers OK with the details of the requested SKUs that exist with the requested type, in
     * the requested order; unknown SKUs are left out.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // No billing call checks that startConnection has finished, unlike Play Billing, which
        // answers SERVICE_DISCONNECTED on a client that is not connected.
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : new LinkedHashSet<>(params.getSkusList())) {
                SkuDetails details = products.get(sku);
                if (details != null && details.getType().equals(params.getType())) {
                    found.add(details);
                }
            }
        }
        final BillingResult result = result(BillingResponseCode.OK, "");
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    /**
     * Returns OK at once; the outcome goes to the PurchasesUpdatedListener later: OK with a new
     * purchase when the test asked for a paid one, ITEM_ALREADY_OWNED when an unconsumed purchase
     * of the SKU exists, and USER_CANCELED otherwise.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown, so only the test controls
        // decide the outcome, unlike Play Billing, where the user decides on the Play Store
        // purchase screen.
        SkuDetails details = params.getSkuDetails();
        final BillingResult outcome;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (ownsUnconsumed(details.getSku())) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned (stand-in)");
                purchases = null;
            } else if (payNext) {
                payNext = false;
                Purchase purchase = createPurchase(details.getSku(), details.getType(),
                        params.getObfuscatedAccountId());
                outcome = result(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(purchase);
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled (stand-in: not paid)");
                purchases = null;
            }
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases));
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Answers OK with the unconsumed purchases of the requested product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Map.Entry<String, Purchase> entry : unconsumed.entrySet()) {
                if (params.getProductType().equals(unconsumedTypes.get(entry.getKey()))) {
                    found.add(entry.getValue());
                }
            }
        }
        final BillingResult result = result(BillingResponseCode.OK, "");
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    /**
     * Removes the unconsumed purchase with the token and answers OK, or ITEM_NOT_OWNED when no
     * unconsumed purchase has that token.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        synchronized (BillingClient.class) {
            if (unconsumed.remove(token) != null) {
                unconsumedTypes.remove(token);
                result = result(BillingResponseCode.OK, "");
            } else {
                result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned (stand-in)");
            }
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    // ====================== Helpers ===========================================================

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static boolean ownsUnconsumed(String sku) {
        for (Purchase purchase : unconsumed.values()) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a paid purchase, keeps it as unconsumed and returns it. accountId may be null.
     */
    private static Purchase createPurchase(String sku, String type, String accountId) {
        purchaseCounter++;
        String orderId = "GPA." + purchaseCounter;
        String token = "stand-in-token-" + purchaseCounter;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("productId", sku);
            json.put("purchaseToken", token);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            json.put("purchaseState", PURCHASE_STATE_PURCHASED);
            String originalJson = json.toString();
            Purchase purchase = new Purchase(originalJson, signatureOf(originalJson));
            unconsumed.put(token, purchase);
            unconsumedTypes.put(token, type);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot build purchase JSON", e);
        }
    }

    /**
     * Not a real signature: "stand-in-sha256:" followed by the SHA-256 hex digest of the JSON.
     */
    private static String signatureOf(String originalJson) {
        // So a check against the app's Google Play public key, which real purchase signatures
        // pass, fails on this one.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("stand-in-sha256:");
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Only the listener is required: enablePendingPurchases may be left out, unlike Play
            // Billing, whose build throws when it was not called.
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set");
            }
            return new BillingClient(listener);
        }
    }
}
