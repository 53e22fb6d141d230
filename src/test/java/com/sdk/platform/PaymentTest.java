/*
 * Runs the Google payment flow against a local HTTP server that answers the order and deliver
 * requests, while BillingClient is told which products exist, whether setup fails, and which
 * purchases get paid or stay unconsumed. Platform.initPayment receives the endpoint URLs.
 * Platform.doPayment then posts the order, starts the purchase, posts it to deliver, consumes it
 * and sends notifyPayResult to the game. Tests wait through until for the manager to return to
 * STATE_IDLE, then read the endpoint records, the game messages, or the newest alert dialog, whose
 * message names each failure. Every test gets a fresh server on a free port and a freshly started
 * activity.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String ORDER = "{\"transactionType\":\"gem_small\",\"item_type\":\"inapp\"}";
    /**
     * A successful order reply carries error_code 0, orderId and item; the failure table drops
     * each of these in turn.
     */
    private static final String ORDER_OK = "{\"error_code\":0,\"orderId\":\"o-1\",\"item\":\"gem_small\"}";
    private static final String DELIVER_OK = "{\"error_code\":0,\"transactionType\":\"gem_small\"}";

    /** One URL of the local server: keeps what it was sent and what was unconsumed then. */
    static final class Endpoint implements HttpHandler {
        /**
         * Written on the server's thread and read on the test thread, hence the copy-on-write
         * lists and volatile fields.
         */
        final List<String> bodies = new CopyOnWriteArrayList<>();
        final List<List<Purchase>> owned = new CopyOnWriteArrayList<>();
        volatile int status = 200;
        volatile String reply = "{}";

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Snapshots the unconsumed purchases at request time, so a test can tell how many were
            // still owned when each delivery was posted.
            owned.add(BillingClient.getUnconsumedPurchases());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The exact reply length is sent, so the client receives the full body even with
            // status 500.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    private final Endpoint order = new Endpoint();
    private final Endpoint deliver = new Endpoint();
    private HttpServer server;
    private String urls;
    private MainUnityActivity activity;

    @Before
    public void setUp() throws IOException {
        BillingClient.reset();
        activity = Host.start().get();
        // Port 0 lets the system pick a free port, which the URLs below read back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/order", order);
        server.createContext("/deliver", deliver);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // initPayment takes three newline-separated URLs: order, key and deliver, in that order.
        urls = base + "/order\n" + base + "/key\n" + base + "/deliver";
        order.reply = ORDER_OK;
        deliver.reply = DELIVER_OK;
    }

    @After
    public void tearDown() {
        // Null when a test has already stopped the server to force a networking error.
        if (server != null) server.stop(0);
    }

    private static GooglePaymentManager pm() {
        return PaymentManager.singletonGoogle();
    }

    private static void until(String what, BooleanSupplier condition) {
        // Polls up to 200 times with 50 ms runs, about ten seconds, then fails with the given
        // description.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Host.runFor(50);
        assertTrue(what, condition.getAsBoolean());
    }

    private static boolean idle() {
        return pm().getState() == PaymentManager.STATE_IDLE;
    }

    private void initPayment() {
        Platform.initPayment(urls);
        until("billing set up", () -> idle() && pm().isSupport());
    }

    /** Waits for an alert (not the progress dialog) newer than previous. */
    private static AlertDialog alertAfter(AlertDialog previous) {
        until("an alert", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && !(dialog instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private List<String> sent(String event) {
        List<String> found = new CopyOnWriteArrayList<>();
        for (String m : UnityPlayer.getSentMessages()) {
            // Skips the 14 characters of "KernelEvent." and ": " plus the event name, so for
            // notifyPayResult (15 characters) the payload starts at index 29.
            if (m.startsWith("KernelEvent." + event + ": ")) found.add(m.substring(event.length() + 14));
        }
        return found;
    }

    @Test
    public void initPaymentSetsUpBillingAndRejectsMalformedUrls() {
        AlertDialog last = null;
        String[] lines = urls.split("\n");
        // Input with only two lines, and input with an empty middle line, are both rejected with
        // an alert naming the input, leaving the manager uninitialised in STATE_NONE.
        for (String bad : new String[] {lines[0] + "\n" + lines[1], lines[0] + "\n\n" + lines[2]}) {
            Platform.initPayment(bad);
            last = alertAfter(last);
            assertEquals("urls: " + bad + " is malformat", message(last));
            assertFalse(pm()._isInited);
            assertEquals(PaymentManager.STATE_NONE, pm().getState());
        }
        initPayment();
        assertTrue(pm()._isInited);
    }

    @Test
    public void failedSetupIsRetriedByReInitAndByPayment() {
        // With the first setup failed, billing stays unsupported until reInit sets it up again.
        BillingClient.failNextSetup();
        Platform.initPayment(urls);
        Host.runFor(100);
        assertFalse(pm().isSupport());
        pm().reInit(activity);
        until("reInit set billing up", () -> idle() && pm().isSupport());

        // A second start gives a new activity and payment manager; a payment asked for after setup
        // failed is held, and is ordered once setup has succeeded.
        activity = Host.start().get();
        BillingClient.addProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99");
        BillingClient.failNextSetup();
        Platform.initPayment(urls);
        Host.runFor(100);
        assertFalse(pm().isSupport());
        Platform.doPayment(ORDER);
        until("the held payment was ordered after setup", () -> order.bodies.size() == 1 && idle());
        assertEquals(ORDER, order.bodies.get(0));
        assertTrue(pm().isSupport());
    }

    @Test
    public void skuPricesAskedBeforeAndAfterInitReachTheGame() throws Exception {
        BillingClient.addProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99");
        BillingClient.addProduct("gem_big", BillingClient.SkuType.INAPP, "$9.99");
        // Prices asked for before initPayment are held and sent once billing is ready.
        Platform.UpdateSkuPrices("gem_small");
        initPayment();
        assertEquals("{\"gem_small\":\"$0.99\"}", Host.awaitMessage("OnSkuPriceData"));

        UnityPlayer.clearSentMessages();
        // Unknown ids are left out of the reply, so gem_none leaves two entries.
        Platform.UpdateSkuPrices("gem_small,gem_big,gem_none");
        JSONObject prices = new JSONObject(Host.awaitMessage("OnSkuPriceData"));
        assertEquals(2, prices.length());
        assertEquals("$0.99", prices.getString("gem_small"));
        assertEquals("$9.99", prices.getString("gem_big"));
    }

    @Test
    public void unpaidPaymentEndsCanceledWithNothingDelivered() {
        BillingClient.addProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99");
        Platform.UpdateSkuPrices("gem_small");
        initPayment();
        Host.awaitMessage("OnSkuPriceData");
        // Without payNextPurchase the purchase is not paid: the order is posted, but nothing is
        // delivered, no result reaches the game and no alert appears beyond the progress dialog.
        Platform.doPayment(ORDER);
        until("the flow ended", () -> order.bodies.size() == 1 && idle());
        // The extra wait gives a late delivery or alert time to appear before the test asserts
        // they are absent.
        Host.runFor(200);
        assertEquals(ORDER, order.bodies.get(0));
        assertTrue(deliver.bodies.isEmpty());
        assertTrue(sent("notifyPayResult").isEmpty());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest == null || latest instanceof ProgressDialog);
        assertTrue(idle());
    }

    @Test
    public void paidSubscriptionIsDeliveredConsumedAndReported() throws Exception {
        BillingClient.addProduct("vip_month", BillingClient.SkuType.SUBS, "$4.99");
        initPayment();
        BillingClient.payNextPurchase();
        order.reply = "{\"error_code\":0,\"orderId\":\"o-7\",\"item\":\"vip_month\"}";
        deliver.reply = "{\"error_code\":0,\"transactionType\":\"vip_month\"}";
        // item_type subs takes the subscription path, and the result reaches the game as the
        // product id.
        Platform.doPayment("{\"transactionType\":\"vip_month\",\"item_type\":\"subs\"}");
        assertEquals("{\"product_id\":\"vip_month\"}", Host.awaitMessage("notifyPayResult"));

        JSONObject posted = new JSONObject(deliver.bodies.get(0));
        // The deliver post carries the purchase's original JSON and signature, and the order id
        // from the order reply ends up inside that purchase JSON.
        Purchase paid = deliver.owned.get(0).get(0);
        assertEquals(paid.getOriginalJson(), posted.getString("purchaseData"));
        assertEquals(paid.getSignature(), posted.getString("signature"));
        assertEquals("o-7", new JSONObject(paid.getOriginalJson()).getString("obfuscatedAccountId"));
        until("consumed", () -> BillingClient.getUnconsumedPurchases().isEmpty() && idle());
    }

    @Test
    public void unconsumedPurchasesFoundAtInitAreDeliveredOneAtATime() throws Exception {
        BillingClient.addProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99");
        // Two unconsumed purchases present at init are both delivered; owned sizes of 2 then 1
        // show the first was consumed before the second was posted.
        Purchase first = BillingClient.addUnconsumedPurchase("gem_small");
        Purchase second = BillingClient.addUnconsumedPurchase("gem_small");
        Platform.UpdateSkuPrices("gem_small");
        initPayment();
        until("both delivered", () -> sent("notifyPayResult").size() == 2
                && BillingClient.getUnconsumedPurchases().isEmpty() && idle());
        assertEquals(2, deliver.bodies.size());
        assertEquals(first.getOriginalJson(), new JSONObject(deliver.bodies.get(0)).getString("purchaseData"));
        assertEquals(second.getOriginalJson(), new JSONObject(deliver.bodies.get(1)).getString("purchaseData"));
        assertEquals(2, deliver.owned.get(0).size());
        assertEquals(1, deliver.owned.get(1).size());
    }

    @Test
    public void itemAlreadyOwnedQueriesTheInventoryAgain() {
        BillingClient.addProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99");
        initPayment();
        // Added after init, so the payment hits an item the player already owns; the flow queries
        // the inventory again and delivers that purchase, found in the post by its token.
        Purchase owned = BillingClient.addUnconsumedPurchase("gem_small");
        Platform.doPayment(ORDER);
        Platform.UpdateSkuPrices("gem_small");
        assertEquals("{\"product_id\":\"gem_small\"}", Host.awaitMessage("notifyPayResult"));
        assertTrue(deliver.bodies.get(0).contains(owned.getPurchaseToken()));
        until("consumed", () -> BillingClient.getUnconsumedPurchases().isEmpty() && idle());
    }

    @Test
    public void orderFailuresShowTheAlertTheirCodeNames() {
        BillingClient.addProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99");
        initPayment();
        String step = activity.getString(R.string.payment_step_order) + ":";
        // Each row is order status, order reply and expected alert. A reply lacking error_code is
        // reported as malformed, and one lacking orderId or item as a missing field, both under
        // the order step. Codes 1 to 4 and 62 have their own messages, any other code is shown
        // with its number, and non-JSON and a non-200 status each have their own.
        Object[][] table = {
            {200, "{\"orderId\":\"o\",\"item\":\"gem_small\"}", step + activity.getString(R.string.payment_server_reponse_malformat)},
            {200, "{\"error_code\":1}", activity.getString(R.string.payment_bad_client)},
            {200, "{\"error_code\":2}", activity.getString(R.string.payment_deliver_verification_failed)},
            {200, "{\"error_code\":3}", activity.getString(R.string.payment_deliver_failed)},
            {200, "{\"error_code\":4}", activity.getString(R.string.payment_order_failed)},
            {200, "{\"error_code\":62}", activity.getString(R.string.payment_deliver_failed)},
            {200, "{\"error_code\":77}", step + activity.getString(R.string.payment_server_reponse_error_code, 77)},
            {200, "{\"error_code\":0,\"item\":\"gem_small\"}", step + activity.getString(R.string.payment_server_reponse_missing_field, "orderId")},
            {200, "{\"error_code\":0,\"orderId\":\"o\"}", step + activity.getString(R.string.payment_server_reponse_missing_field, "item")},
            {200, "not json", activity.getString(R.string.payment_order_null_json)},
            {500, "{}", activity.getString(R.string.payment_bad_repsonse_status)},
        };
        AlertDialog last = null;
        for (Object[] row : table) {
            order.status = (Integer) row[0];
            order.reply = (String) row[1];
            Platform.doPayment(ORDER);
            // On the first row, a second doPayment while the first is running shows payment_busy;
            // last then points at that alert, so the row's own alert is found after it.
            if (last == null) {
                Platform.doPayment(ORDER);
                last = alertAfter(null);
                assertEquals(activity.getString(R.string.payment_busy), message(last));
            }
            last = alertAfter(last);
            assertEquals((String) row[1], row[2], message(last));
            // Waiting for STATE_IDLE keeps the next row's payment from being refused as busy.
            until("idle after " + row[1], PaymentTest::idle);
        }
        // With the server gone the connection fails and payment_networking_error is shown.
        server.stop(0);
        server = null;
        Platform.doPayment(ORDER);
        assertEquals(activity.getString(R.string.payment_networking_error), message(alertAfter(last)));
    }

    @Test
    public void failedDeliveryOffersRetryUntilTheLimitDropsThePurchase() {
        BillingClient.addProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99");
        initPayment();
        BillingClient.payNextPurchase();
        // Every deliver post fails with 500, and each positive click retries, so attempt n has
        // made n posts.
        deliver.status = 500;
        Platform.doPayment(ORDER);
        AlertDialog dialog = alertAfter(null);
        for (int attempt = 1; attempt <= 6; attempt++) {
            assertEquals(activity.getString(R.string.payment_deliver_failed), message(dialog));
            assertEquals(attempt, deliver.bodies.size());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog = alertAfter(dialog);
        }
        // After six failed posts, the next retry click shows payment_retry_too_much instead of
        // posting again, and the manager returns to idle.
        assertEquals(activity.getString(R.string.payment_retry_too_much), message(dialog));
        Host.runFor(200);
        assertEquals(6, deliver.bodies.size());
        assertTrue(idle());
    }

    @Test
    public void progressDialogShowsItsLayoutStyleAndMessage() {
        PaymentProgressDialog dialog = new PaymentProgressDialog(activity);
        dialog.show();
        // The message is set after show, and the layout's R.id.message view still reflects it.
        dialog.setMessage("Checking the store…");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Checking the store…", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        TypedValue background = new TypedValue();
        // With resolveRefs false the value holds the attribute's resource reference, which must be
        // the platform transparent colour.
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, false);
        assertEquals(android.R.color.transparent, background.data);
    }
}
