/*
 * Runs Google Play in-app payments for a Unity game. It connects a billing client, asks the game
 * server for an order, launches the Play purchase screen, then sends each purchase to the server
 * for delivery and consumes it. A single integer state guards the flow: new work starts only at
 * STATE_IDLE. Async callbacks reset the state to idle and then drain two queues, held purchases
 * first and then queued order requests. Results, prices and log lines go back to Unity through
 * Platform, and user-facing errors appear as alert dialogs on the UI thread.
 */
package com.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passing this instance as the billing client's listener in doInit makes onPurchasesUpdated the
 * entry point for every purchase result the client reports.
 */
public class GooglePaymentManager implements PurchasesUpdatedListener {

    /**
     * These two codes and the GIAP codes below are matched against the server's error_code field
     * in checkServerResponse, each picking its own alert text.
     */
    public static final int ERROR_PAY_HAS_BEEN_PROCESSED = 63;
    public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;
    
    public static final int GIAP_ERROR_DELIVER_ERROR = 3;
    
    public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
    
    public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
    
    public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;
    
    public static final int RC_REQUEST = 11211;

    /**
     * Exactly one of these values is held in _state at a time. The numbers have no ordering
     * meaning, and STATE_IDLE is the only value that lets payments, queued work and inventory
     * queries begin.
     */
    public static final int STATE_CHECKING_PAYMENT_RESULT = 7;
    public static final int STATE_CONSUMING_ITEM = 4;
    public static final int STATE_DELIVERING_GAME_ITEM = 8;
    public static final int STATE_GETTING_INVENTORY = 3;
    public static final int STATE_GETTING_PAYMENT_ORDER = 5;

    public static final int STATE_IDLE = 9;
    public static final int STATE_INITING = 1;
    public static final int STATE_NONE = 0;
    public static final int STATE_PURCHASING_IAP_ITEM = 6;

    /**
     * Key read from every server JSON reply; its absence makes checkServerResponse return -1.
     */
    static final String SERVER_ERROR_CODE_NAME = "error_code";
    
   
    static final String TAG = "cw_platformsdk";
    /**
     * The three URLs come from the newline-separated string given to init, in order: order
     * request, key, delivery. reInit and doPayment also test them for emptiness to decide whether
     * setup may be retried.
     */
    protected String _deliverUrl;
    protected String _getkeyUrl;
    protected String _requestUrl;
    /**
     * Non-null only while a progress dialog is on screen. It is created, changed and cleared
     * inside Runnables posted to the UI thread.
     */
    protected ProgressDialog _progressDlg;
    /**
     * Together with _isSupport this encodes three cases: not yet set up; set up and supported; set
     * up but unsupported. The last case (_isInited true, _isSupport false) makes payment entry
     * points refuse at once.
     */
    protected Boolean _isInited = false;
    protected Boolean _isSupport = false;
    protected int _state = STATE_NONE;
    protected Activity _parentActivity = null;

    /**
     * Purchases that arrived while the state was not idle. They are kept in arrival order and
     * taken from the head by processPendingPurchaseOrPayment before any queued payment data.
     */
    protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
    /**
     * Order JSON strings from doPayment calls made before a billing client existed. They are
     * replayed after setup succeeds.
     */
    protected List<String> _pendingPaymentDataList = new ArrayList<String>();
    /**
     * Delivery attempts per purchase order id. processPurchase bumps the count before each attempt
     * and gives up once it exceeds 5.
     */
    protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();
    
    BillingClient mBillingClient = null;
    /**
     * SkuDetails by product id, needed to build billing flow parameters. Entries come from
     * inventory queries and from doPayment's single-product lookups.
     */
    HashMap<String, SkuDetails> mSkuDetailListCache = new HashMap<>();
    /**
     * Records whether the latest doPayment came from the queue. onPurchasesUpdated uses its
     * negation to decide whether to show dialogs and toasts.
     */
    boolean mIsFromPending = false;
    /**
     * Product ids collected by getSkuDetail and sent with the next inventory query. The list is
     * cleared only after a query returns at least one product.
     */
    private ArrayList<String> moreSkus = new ArrayList<>();


    public int getState() {
        Log.e(TAG, "Pay getState is " + _state);
        return _state;
    }

    /**
     * Stores the state and updates the progress text for the five states that have one. Every
     * other state (IDLE, NONE, PURCHASING, CHECKING) dismisses the dialog. setProgressMessage does
     * nothing without an open dialog, so these messages only change text already shown through
     * showProcessDlg.
     */
    public void setState(int state) {
        Log.e(TAG, "Pay setState : " + _state + "->" + state);
        _state = state;
        
        if(state == STATE_INITING) {
            setProgressMessage(getString(R.string.payment_state_initing));
        } else if(state == STATE_DELIVERING_GAME_ITEM) {
            setProgressMessage(getString(R.string.payment_state_delivering));
        } else if(state == STATE_GETTING_PAYMENT_ORDER) {
            setProgressMessage(getString(R.string.payment_state_ordering));
        } else if(state == STATE_CONSUMING_ITEM) {
            setProgressMessage(getString(R.string.payment_state_consuming));
        } else if(state == STATE_GETTING_INVENTORY) {
            setProgressMessage(getString(R.string.payment_state_query_inventory));
        } else {
            removeProgressDlg();
        }
    }

    public boolean isSupport() {
        return _isSupport;
    }

    /**
     * URLConnectionHelper reports a client-side failure as a non-zero local error. Zero means the
     * reply came from the server, so nothing is shown.
     */
    protected void complainLocalError(JSONObject json) {
        int localError = URLConnectionHelper.getLocalError(json);
        if(localError == 0) return;
        

        if(localError == URLConnectionHelper.LOCAL_ERROR_BAD_STATUS) {
            complain(getString(R.string.payment_bad_repsonse_status)); 
        } else if(localError == URLConnectionHelper.LOCAL_ERROR_NETWORK) {
            complain(getString(R.string.payment_networking_error));  
        } else {
            Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(json));
            complain(getString(R.string.payment_request_server_exception));  
        }
    }

    /**
     * Always logs the message, but shows an alert only when an activity was supplied through init
     * or reInit. The dialog is built on the UI thread, and any exception while showing it is
     * swallowed so a closing activity cannot crash the callback.
     */
    public void complain(final String message) {
        Log.e(TAG, message);
        if(_parentActivity == null) return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    Log.d(TAG, "Showing alert dialog: " + message);
                    bld.create().show();
                }catch(Exception ex) {

                }
            }
        });
    }

    /**
     * The null check runs on the calling thread while creation runs later on the UI thread. The
     * dismiss listener resets the field, so the next call can open a fresh dialog after the user
     * or removeProgressDlg closes this one.
     */
    protected void showProcessDlg() {
        if (_progressDlg != null || _parentActivity == null)
            return;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                _progressDlg = new ProgressDialog(_parentActivity);
                _progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog) {
                        _progressDlg = null;
                    }

                });

                try {
                    _progressDlg.show();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * The null test sits inside the posted Runnable so it sees any dialog that an earlier posted
     * showProcessDlg created.
     */
    protected void removeProgressDlg() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (_progressDlg == null) return;
                try {
                    _progressDlg.dismiss();
                } catch (Throwable e) {
                }
                _progressDlg = null;
            }
        });
    }

    protected void setProgressMessage(final String text) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (_progressDlg == null) return;
                _progressDlg.setMessage(text);
            }
        });
    }

    /**
     * Without an activity the resource cannot be resolved. A placeholder holding the id is
     * returned instead, e.g. resId 42 gives "String(42)".
     */
    protected String getString(int resId, Object... formatArgs) {
        if (this._parentActivity != null) {
            return this._parentActivity.getString(resId, formatArgs);
        }
        return "String(" + resId + ")";
    }

    /**
     * Checks run in order and the first failure wins. -1 means error_code is missing, -2 means a
     * non-zero code, -3 means a required field is missing, and 0 means the reply passed. For
     * example, {"error_code":0,"orderId":"x"} checked for orderId and item returns -3. noComplain
     * suppresses alerts and Unity logs but not the return code.
     */
    public int checkServerResponse(JSONObject payResult, String step, String[] mustFieldsNames, boolean noComplain) {
        if (!payResult.has(SERVER_ERROR_CODE_NAME)) {
            if (!noComplain) {
                this.complain(step + ":" + this.getString(R.string.payment_server_reponse_malformat));
                Platform.notifyUnity3dLogs("[checkServerResponse] " + this.getString(R.string.payment_server_reponse_malformat));
            }
            return -1;
        }

        // optInt reads a missing or non-numeric value as 0, so such a value passes this check.
        int errCode = payResult.optInt(SERVER_ERROR_CODE_NAME);
        if (errCode != 0) {
            // The switch runs only when complaints are wanted; -2 is returned either way.
            if (!noComplain)
                switch (errCode) {
                    case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
                        this.complain(this.getString(R.string.payment_bad_client));
                        Platform.notifyUnity3dLogs("[checkServerResponse] error_code : " + errCode + " | " + this.getString(R.string.payment_bad_client));
                        break;
                    case GIAP_ERROR_DELIVER_VERIFY_FAILED:
                        this.complain(this.getString(R.string.payment_deliver_verification_failed));
                        Platform.notifyUnity3dLogs("[checkServerResponse] error_code : " + errCode + " | " + this.getString(R.string.payment_deliver_verification_failed));
                        break;
                    case GIAP_ERROR_DELIVER_ERROR:
                        this.complain(this.getString(R.string.payment_deliver_failed));
                        Platform.notifyUnity3dLogs("[checkServerResponse] error_code : " + errCode + " | " + this.getString(R.string.payment_deliver_failed));
                        break;
                    case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
                        this.complain(this.getString(R.string.payment_order_failed));
                        Platform.notifyUnity3dLogs("[checkServerResponse] error_code : " + errCode + " | " + this.getString(R.string.payment_order_failed));
                        break;
                    case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
                        this.complain(this.getString(R.string.payment_deliver_failed));
                        Platform.notifyUnity3dLogs("[checkServerResponse] error_code : " + errCode + " | " + this.getString(R.string.payment_deliver_failed));
                        break;
                    default:
                        this.complain(step + ":" + this.getString(R.string.payment_server_reponse_error_code, errCode));
                        Platform.notifyUnity3dLogs("[checkServerResponse] error_code : " + errCode + " | " + this.getString(R.string.payment_server_reponse_error_code, errCode));
                        break;
                }
            return -2;
        }

        // Fields are tested in array order, and only the first missing one is reported.
        for (int i = 0; i < mustFieldsNames.length; i++) {
            if (!payResult.has(mustFieldsNames[i])) {
                if (!noComplain) {
                    this.complain(step + ":" + this.getString(R.string.payment_server_reponse_missing_field, mustFieldsNames[i]));
                }
                return -3;
            }
        }

        return 0;
    }

    /**
     * Returns true when it started one queued task and false when it declined or both queues were
     * empty. It handles one item per call; further items are reached because consumePurchase's
     * listener calls back here after each consumption. The "not inited" log is emitted for any
     * non-idle state.
     */
    public boolean processPendingPurchaseOrPayment(Boolean isShowProgress) {
        if(!this._isSupport && this._isInited) {
            Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
            Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] processPendingPurchase Your phone is not support Google Billing.");
            return false;
        }

        if(this.getState() != STATE_IDLE) {
            Log.d(TAG, "processPendingPurchase is not inited ");
            Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] processPendingPurchase is not inited");
            return false;
        }

        // Held purchases go before queued orders, so goods already paid for are delivered before a
        // new payment starts.
        if(!this._pendingPurchaseList.isEmpty()) {
            Log.d(TAG, "process next pending purchase");
            Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] process next pending purchase");
            Purchase purchase = this._pendingPurchaseList.get(0);
            this._pendingPurchaseList.remove(0);

            this.processPurchase(purchase, isShowProgress);
            return true;
        }

        if(!this._pendingPaymentDataList.isEmpty()) {
            String payData = this._pendingPaymentDataList.get(0);
            this._pendingPaymentDataList.remove(0);

            // false is passed so doPayment shows a progress dialog as for a direct call. Its
            // pre-init branch cannot fire here because the state is idle.
            this.doPayment(payData, false);
            return true;
        }

        return false;
    }

    /**
     * Builds the dialog on the calling thread. The OK button reruns delivery with progress shown,
     * and each rerun raises the retry count, so repeated taps stop once processPurchase's cap is
     * reached.
     */
    protected void showPurchaseErrorDlg(final Purchase purchase) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this._parentActivity);
        bld.setMessage(this.getString(R.string.payment_deliver_failed));

        bld.setPositiveButton(this.getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                processPurchase(purchase, true);
            }
        });
        bld.setNegativeButton(this.getString(R.string.app_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        bld.create().show();
    }

    // ====================== Billing Interface Begin ==========================================
    public void init(Activity parentActivity, final String urls) {
        // The activity is stored before the early return, so a repeated call still points later
        // dialogs at the newest activity.
        this._parentActivity = parentActivity;

        if(this._isInited || this.getState() == STATE_INITING) return;

        Log.d(TAG, "Init Pay Urls:" + urls);
        // The string must hold request, key and delivery URLs on separate lines; extra lines are
        // ignored. String.split drops trailing empty parts, so "a\nb\n" yields two entries and
        // fails the length check.
        final String cleanUrls[] = urls.split("\n");
        if (cleanUrls.length < 3) {
            this.complain("urls: " + urls + " is malformat");
            return;
        }

        this._requestUrl = cleanUrls[0];
        this._getkeyUrl = cleanUrls[1];
        this._deliverUrl = cleanUrls[2];

        // Catches empty middle entries, e.g. "a\n\nc" splits into three parts with an empty key
        // URL.
        if(this._requestUrl.length() == 0 || this._getkeyUrl.length() == 0 || this._deliverUrl.length() == 0) {
            this.complain("urls: " + urls + " is malformat");
            return ;
        }

        // false means a setup failure from this path is not shown to the user.
        doInit(false);
    }
    
    /**
     * Resetting to STATE_NONE also dismisses any progress dialog through setState. A null client
     * plus STATE_NONE is what reInit and doPayment test before starting setup again.
     */
    protected void cleanBillingHelper() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Reports every activity result as handled without reading it. Purchase outcomes reach this
     * class only through onPurchasesUpdated.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult handled by IABUtil.");
        return true;
    }


    protected void complainIAbResult(BillingResult result) {
        this.complain(result.getDebugMessage());
    }

    /**
     * Consuming a Play purchase lets the same consumable product be bought again. The listener
     * restores idle and moves on to queued work whether or not consumption succeeded.
     */
    protected void consumePurchase(final Purchase purchase, final boolean isShowProgress) {
        setState(STATE_CONSUMING_ITEM);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = (billingResult, outToken) -> {
            setState(STATE_IDLE);
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + billingResult);

            // A client cleared by dispose during the call stops the chain here, leaving queued
            // work untouched.
            if (mBillingClient == null) return;
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Error while consuming: " + billingResult.toString());
                Platform.notifyUnity3dLogs("[consumePurchase] comsume failed | result = " + billingResult.toString());
            } else {
                Log.d(TAG, " consumption OK " + billingResult.toString());
                Platform.notifyUnity3dLogs("[consumePurchase] comsume finished | result = " + billingResult.toString());
            }

            Log.i(TAG, "try to process next task");
            // This call is the link that drains the queues one item per consumption.
            processPendingPurchaseOrPayment(false);

            Log.d(TAG, "End consumption flow.");
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }


    /**
     * Delivers a purchase through the server. It refuses when billing is unusable, queues the
     * purchase when busy, and caps retries per order. It then posts the purchase JSON and
     * signature to the delivery URL, and on a usable reply consumes the purchase and tells Unity
     * which product was delivered.
     */
    protected void processPurchase(final Purchase purchase, final boolean isShowProgress) {
        if (mBillingClient == null
                || (!this._isSupport && this._isInited)) {
            this.complain(this.getString(R.string.payment_not_support));
            Platform.notifyUnity3dLogs("[processPurchase]" + this.getString(R.string.payment_not_support));
            return;
        }

        // The purchase waits in _pendingPurchaseList until a later processPendingPurchaseOrPayment
        // call at idle takes it.
        if (getState() != STATE_IDLE) {
            this._pendingPurchaseList.add(purchase);
            return ;
        }

        // Trace: the first call stores 1, and later calls raise it to 2 through 6, each
        // delivering. The call that finds 6 gives up and removes the entry, so six deliveries are
        // tried and a later call starts counting from 1 again.
        if(this._purchaseRetryInfo.containsKey(purchase.getOrderId()) &&
            this._purchaseRetryInfo.get(purchase.getOrderId()) > 5) {
            Log.i(TAG, " purchase is retry too much times " + purchase);
            Platform.notifyUnity3dLogs("[processPurchase] purchase is retry too much times " + purchase);
            // The retry alert appears only when nothing else is queued and the call is
            // interactive, so a batch of queued purchases does not stack alerts.
            if(this._pendingPurchaseList.isEmpty() && this._pendingPaymentDataList.isEmpty() &&
                    isShowProgress) {
                this.complain(getString(R.string.payment_retry_too_much));
            }

            // The next queued task is posted to the UI thread instead of being called directly,
            // which returns control from this call first.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processPendingPurchaseOrPayment(isShowProgress);
                }
            });

            this._purchaseRetryInfo.remove(purchase.getOrderId());
            return;

        }

        if(this._purchaseRetryInfo.containsKey(purchase.getOrderId())) {
            this._purchaseRetryInfo.put(purchase.getOrderId(), this._purchaseRetryInfo.get(purchase.getOrderId()) + 1);
        } else {
            this._purchaseRetryInfo.put(purchase.getOrderId(), 1);
        }

        setState(STATE_DELIVERING_GAME_ITEM);

        // do delivery verification and deliver
        JSONObject js = new JSONObject();
        // The server receives {"purchaseData": original Play JSON, "signature": Play signature}
        // for its own verification.
        try {
            js.put("purchaseData", purchase.getOriginalJson());
            js.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "generating deliver params failed:" + e.getMessage());
        }

        Log.d(TAG, "Process Purchase :" + js.toString());

        if(isShowProgress) {
            this.showProcessDlg();
        }
        // send data to server
        URLConnectionHelper.asyncPostHttpRequest(this._deliverUrl, js.toString(), (httpResultString) -> {
            // Idle is restored before any branch, so consumePurchase and a retry from the error
            // dialog run at once instead of being queued.
            setState(STATE_IDLE);
            // A client cleared by dispose while the request was in flight drops the reply.
            if (mBillingClient == null) return;

            JSONObject deliverResult = null;
            try {
                deliverResult = new JSONObject(httpResultString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A reply that is not JSON leaves deliverResult null. The user is offered a retry, and
            // the purchase stays unconsumed.
            if (deliverResult == null) {
                Log.d(TAG, "purcahse json is null");
                showPurchaseErrorDlg(purchase);
                return;
            }

            // A network or status failure also offers a retry without consuming the purchase.
            int localError = URLConnectionHelper.getLocalError(deliverResult);
            Platform.notifyUnity3dLogs("[processPurchase.onRequestResult] localError = " + localError);
            if (localError != 0) {
                this.showPurchaseErrorDlg(purchase);
                return;
            }

            // Consumption starts here, before error_code is examined, so any parsable reply
            // without a local error leads to consumption whatever the server's code.
            this.consumePurchase(purchase, isShowProgress);

            // The delivered product id comes back in transactionType and is forwarded to Unity
            // below.
            String[] needFields = {"transactionType"};

            int errorCode = this.checkServerResponse(deliverResult, "Deliver", needFields, false);
            if (errorCode != 0) {
                // For non-interactive deliveries the failure is only reported through
                // checkServerResponse's alert and log.
                if (isShowProgress) {
                    this.showPurchaseErrorDlg(purchase);
                }
                return;
            }

            Log.d(TAG, "Verify and deliver success : " + purchase + ", result: " + deliverResult);
            // Unity receives {"product_id": transactionType}. It falls back to "{}" if building
            // the object throws.
            JSONObject product = null;
            String productData = "{}";
            try {
                product = new JSONObject();
                product.put("product_id", deliverResult.optString("transactionType"));
                productData = product.toString();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Platform.notifyPayResult(productData);

            if (isShowProgress) {
                Toast.makeText(this._parentActivity.getApplicationContext(),
                        this.getString(R.string.paymet_done_ok), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Flattens the map into a JSON object of product id to display price, e.g.
     * {"coins_small":"$0.99"}, and sends it to Unity. Map iteration order is not defined, so key
     * order in the string may vary.
     */
    protected void onGetSkuDetailPrice(HashMap<String, String> skuPriceResult) {

        Set<Map.Entry<String, String>> entries = skuPriceResult.entrySet();

        Iterator<Map.Entry<String, String>> iter = entries.iterator();
        JSONObject jsonSkuList = new JSONObject();
        while (iter.hasNext()) {
            Map.Entry<String, String> pair = iter.next();
            String sku = pair.getKey(), price = pair.getValue();
            try {
                jsonSkuList.put(sku, price);
            } catch (JSONException e) {
            }
        }

        String msg = jsonSkuList.toString();
        Log.d(TAG, "Notify C# the SKU Price: " + msg);
        Platform.notifySkuDetailPrice(msg);
    }

    /**
     * Restarts setup only after a failed setup or dispose: not inited, no client, state NONE, and
     * all three URLs kept from an earlier init. In any other case it only updates the activity.
     */
    public void reInit(Activity parentActivity) {
        this._parentActivity = parentActivity;

        if (this._isInited
                || this.mBillingClient != null
                || this.getState() != STATE_NONE
                || this._requestUrl == null || this._requestUrl.length() <= 0
                || this._getkeyUrl == null || this._getkeyUrl.length() <= 0
                || this._deliverUrl == null || this._deliverUrl.length() <= 0)
            return;

        doInit(false);
    }

    protected void doInit(final Boolean isShowProgress) {
        // Once billing is known to be unsupported, setup is not attempted again.
        if(this._isInited && !this._isSupport) return;

        setState(STATE_INITING);
        try {

            // The Play Billing builder requires enablePendingPurchases before build.
            mBillingClient = BillingClient.newBuilder(_parentActivity).setListener(this).enablePendingPurchases().build();

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Pay Step 1: Starting setup.");
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "Pay Step 1: Setup finished. result : " + billingResult.getDebugMessage());
                    Platform.notifyUnity3dLogs("[doInit.mHelper.startSetup] Setup finished | result : " + billingResult.getDebugMessage());
                    // Idle and inited are set before the result is checked, so the failure branch
                    // below starts from the same point and then undoes it.
                    GooglePaymentManager.this.setState(STATE_IDLE);
                    GooglePaymentManager.this._isInited = true;

                    // State is idle on both outcomes; _isInited stays true only on success. On
                    // success, pending purchases or payments are handled first, and the inventory
                    // is queried only when none were waiting.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A dispose that arrived while setup was running ends handling here.
                        if (mBillingClient == null) return;
                        GooglePaymentManager.this._isSupport = true;
                        Log.d(TAG, "Pay Step 1: Setup successful.");

                        // Pending work started here runs at idle. Inventory is queried only if
                        // nothing was waiting.
                        if(!GooglePaymentManager.this.processPendingPurchaseOrPayment(isShowProgress)) {
                            GooglePaymentManager.this.queryInventory(isShowProgress);
                        }
                    } else {
                        GooglePaymentManager.this._isSupport = false;
                        GooglePaymentManager.this._isInited = false;
                        // Failure clears _isInited, drops the client and sets the state back to
                        // NONE. That combination is what lets reInit and the pre-init branch of
                        // doPayment try setup again.
                        GooglePaymentManager.this.cleanBillingHelper();

                        if(isShowProgress) {
                            GooglePaymentManager.this.complainIAbResult(billingResult);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the inited flag is cleared. The client and state stay, so reInit, which
                    // requires a null client, does not restart setup after a disconnect.
                    Log.d(TAG, "onBillingServiceDisconnected ");
                    GooglePaymentManager.this._isInited = false;
                }
            });
        } catch (Throwable e) {
            // A throw while building or connecting marks billing as set up but unsupported. After
            // this, doInit returns at once and payment entry points refuse with the not-supported
            // message.
            this._isInited = true;
            this._isSupport = false;
            e.printStackTrace();
            removeProgressDlg();
        }


    }

    /**
     * Public gate that queries inventory only when billing is ready and idle, and never shows
     * progress.
     */
    public void QueryInventory() {
        if (!this._isInited || !this._isSupport || this.getState() != STATE_IDLE) {
            return;
        }
        queryInventory(false);
    }

    protected void queryInventory(final boolean isShowProgress) {
        Log.d(TAG, "Pay Step 1: Querying inventory list=" + moreSkus.toString());

        if(isShowProgress) {
            this.showProcessDlg();
        }

        // The state is set before the async query starts; its callback returns it to idle.
        this.setState(STATE_GETTING_INVENTORY);
        try {
            queryInventoryCB1(isShowProgress);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Pay Step queryInventory Error:" + ex);
            this.complain(getString(R.string.payment_busy));
            return;
        }
    }

    /**
     * Queries details for the collected product ids. On a non-empty reply it refreshes the cache,
     * reports prices for the requested ids, clears the request list, then asks Play for owned
     * unconsumed in-app purchases and hands them to queryInventoryCB2.
     */
    protected void queryInventoryCB1(final boolean isShowProgress) {
        if (mBillingClient == null) {
            Log.e(TAG, "Pay Query queryInventoryCB1: mBillingClient null.");
            return;
        }

        try {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(moreSkus).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        Log.d(TAG, "Pay Query queryInventoryCB1_querySkuDetailsAsync finished.");
                        // Idle is restored first so that processPurchase, reached later through
                        // queryInventoryCB2, delivers instead of queuing.
                        this.setState(STATE_IDLE);

                        if (mBillingClient == null) {
                            Log.e(TAG, "Pay Query queryInventoryCB1_querySkuDetailsAsync: mBillingClient null.");
                            return;
                        }

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Pay Failed to query inventory: " + billingResult);
                            Platform.notifyUnity3dLogs("[queryInventory.querySkuDetailsAsync] Failed to query inventory: " + billingResult);
                            this.complainIAbResult(billingResult);
                            return;
                        } else {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                Log.d(TAG, "Query inventory querySkuDetailsAsync was successful.");

                                // Each returned product replaces any cached entry of the same id,
                                // keeping prices current.
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if (mSkuDetailListCache.containsKey(skuDetails.getSku())) {
                                        mSkuDetailListCache.remove(skuDetails.getSku());
                                    }
                                    mSkuDetailListCache.put(skuDetails.getSku(), skuDetails);
                                }

                                HashMap<String, String> skuPriceResult = new HashMap<>();
                                // Prices are reported only for ids in this request that have
                                // cached details. Ids Play did not return are left out.
                                for (int i = 0; i < moreSkus.size(); i++) {
                                    String sku = moreSkus.get(i);
                                    SkuDetails skuDetails = mSkuDetailListCache.get(sku);
                                    if (skuDetails != null) {
                                        String price = skuDetails.getPrice();
                                        Log.d(TAG, sku + "=" + price);
                                        skuPriceResult.put(sku, price);
                                    }
                                }
                                if (!skuPriceResult.isEmpty()) {
                                    onGetSkuDetailPrice(skuPriceResult);
                                }
                                // Clearing happens only on this path, so ids from a failed or
                                // empty query stay for the next one.
                                moreSkus.clear();

                                QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder();
                                queryPurchasesParamsBuilder.setProductType(BillingClient.SkuType.INAPP);
                                // The result code of this query is not checked; the list is passed
                                // on as received.
                                mBillingClient.queryPurchasesAsync(queryPurchasesParamsBuilder.build(), (billingResult2, list) -> {
                                    Log.d(TAG, "Pay Query inventory queryInventoryCB2 noList: " + list);
                                    queryInventoryCB2(isShowProgress, list);
                                });

                            } else {
                                // With no products returned, owned purchases are not queried in
                                // this round.
                                Log.e(TAG, "Production List is empty");
                            }
                        }

                    });
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Pay Step queryInventoryCB1 Error:" + ex);
            this.complain(getString(R.string.payment_busy));
            return;
        }

    }

    /**
     * The first purchase is delivered at once because the state is idle. Each later one finds the
     * state DELIVERING and is queued again. For three owned purchases: one is delivered, two are
     * queued, and the consumption chain delivers them in turn.
     */
    protected void queryInventoryCB2(final boolean isShowProgress, List<Purchase> purchaseList) {
        Log.d(TAG, "Initial inventory queryInventoryCB2 finished; " +
                " Not consumed Purchase Size: " + (purchaseList != null ? purchaseList.size() : 0));

        // Earlier queued purchases are dropped here; the owned list passed in re-queues those
        // still unconsumed.
        this._pendingPurchaseList.clear();
        if (purchaseList != null && !purchaseList.isEmpty()) {
            Iterator<Purchase> iter = purchaseList.iterator();
            while (iter.hasNext()) {
                Purchase p = iter.next();
                processPurchase(p, isShowProgress);
            }
        } else {
            Log.i(TAG, "try to process next task after init");
        }
    }

    public void launchBillingFlow(SkuDetails sku, String orderId) {

        setState(STATE_PURCHASING_IAP_ITEM);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .setObfuscatedAccountId(orderId)
                .build();
        setState(STATE_PURCHASING_IAP_ITEM);
        mBillingClient.launchBillingFlow(this._parentActivity, billingFlowParams);
    }

    /**
     * Starts a payment from an order JSON string. The string is posted to the request URL, and the
     * reply's item and orderId pick the product and tag the Play purchase. If no client exists
     * yet, the order is queued and setup is restarted with progress shown.
     */
    public void doPayment(final String orderData, final Boolean isFromPending) {
        Log.i(TAG, "GooglePaymentManager.java.doPayment() with string " + orderData);

        // Billing already known to be unsupported.
        if(!this._isSupport && this._isInited) {
            this.complain(this.getString(R.string.payment_not_support));
            Platform.notifyUnity3dLogs("[GooglePaymentManager.doPayment] payment_not_support | _isSupport : " + this._isSupport + " | _isInited : " + this._isInited);
            return ;
        }

        // universal SDK do pay before init
        // so after init success , will call processPendingPurchase() to deal waiting purchase
        if(isFromPending == false
                && (this.mBillingClient == null && this.getState() == STATE_NONE
                && this._requestUrl != null && this._requestUrl.length() > 0
                && this._getkeyUrl != null && this._getkeyUrl.length() > 0
                && this._deliverUrl != null && this._deliverUrl.length() > 0)) {
            // The order waits in _pendingPaymentDataList. If setup succeeds, its
            // processPendingPurchaseOrPayment call replays it. doInit(true) makes a setup failure
            // visible to the user.
            this._pendingPaymentDataList.add(orderData);
            Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
            Platform.notifyUnity3dLogs("[GooglePaymentManager.doPayment] DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
            this.showProcessDlg();
            this.doInit(true);
            return;
        }

        // Any other in-flight step refuses the payment instead of queuing it.
        if(this.getState() != STATE_IDLE) {
            this.complain(this.getString(R.string.payment_busy));
            return;
        }

        // Queued payments skip the dialog here; processPendingPurchaseOrPayment passes false, so
        // in practice every call through it shows the dialog.
        if(isFromPending == false) {
            this.showProcessDlg();
        }
        // Read by onPurchasesUpdated once Play reports the purchase this call may start.
        mIsFromPending = isFromPending;
        try {
            // The order's transactionType is logged as the item name; parse failures are printed
            // and ignored.
            JSONObject orderDataJson = new JSONObject(orderData);
            String itemName = orderDataJson.optString("transactionType");
            Platform.LogPixel("Payment", "PreOrder", itemName, "Java");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        setState(STATE_GETTING_PAYMENT_ORDER);
        URLConnectionHelper.asyncPostHttpRequest(this._requestUrl, orderData,
                (httpResultString) -> {
                    // Idle is restored before parsing, so every early return below leaves the
                    // manager idle.
                    setState(STATE_IDLE);

                    Log.i(TAG, "onRequestResult url: " + _requestUrl);
                    Log.i(TAG, "onRequestResult result: " + httpResultString);
                    Platform.notifyUnity3dLogs("[doPayment.asyncPostHttpRequest.onRequestResult] url : " + _requestUrl + " | result : " + httpResultString);
                    JSONObject json = null;
                    String itemName = "";
                    boolean isSubs = false;
                    
                    // A bad reply leaves json null. A bad order string after a good reply leaves
                    // json set but itemName empty and isSubs false.
                    try {
                        json = new JSONObject(httpResultString);
                        JSONObject orderDataJson = new JSONObject(orderData);
                        Log.i(TAG, "orderData json: " + orderDataJson.toString());
                        String itemType = orderDataJson.optString("item_type");
                        itemName = orderDataJson.optString("transactionType");
                        // An item_type of exactly "subs" switches the later details lookup to
                        // subscription products.
                        if (itemType != null && itemType.equals("subs")) {
                            isSubs = true;
                            Log.i(TAG, "item_type is subs, this is subscription payment");
                        }
                    } catch (JSONException e) {
                        Log.i(TAG, "onRequestResult JSONException " + e.toString());
                        Platform.notifyUnity3dLogs("[doPayment.asyncPostHttpRequest.onRequestResult] JSONException : " + e.toString());
                        e.printStackTrace();
                    }

                    if (json == null) {
                        this.complain(this.getString(R.string.payment_order_null_json));
                        return;
                    }

                    Log.i(TAG, "onRequestResult json: " + json.toString());
                    int localError = URLConnectionHelper.getLocalError(json);
                    // Network and status failures are shown through complainLocalError and end the
                    // payment.
                    if (localError != 0) {
                        this.complainLocalError(json);
                        Platform.notifyUnity3dLogs("[doPayment.asyncPostHttpRequest.onRequestResult] localError : " + localError);
                        return;
                    }

                    // The reply must carry orderId and item, or the payment stops after
                    // checkServerResponse complains.
                    String stepName = this.getString(R.string.payment_step_order, false);
                    String[] fieldsNeeded = {"orderId", "item"};
                    int errorCode = this.checkServerResponse(json, stepName, fieldsNeeded, false);

                    if (errorCode != 0) {
                        Log.i(TAG, "onRequestResult checkServerResponse failed");
                        Platform.notifyUnity3dLogs("[doPayment.asyncPostHttpRequest.onRequestResult] checkServerResponse failed | errorCode : " + errorCode);
                        return;
                    }

                    setState(STATE_PURCHASING_IAP_ITEM);

                    String backupData = json.toString();
                    // The server's item string is used unchanged as the Play product id, and the
                    // type helper always answers INAPP.
                    String sku = convertSkuIdToAndroid(json.optString("item"));
                    String skuType = getSkuIdAndroidItemType(json.optString("item"));
                    String orderId = json.optString("orderId");


                    try {
                        Log.d(TAG, "launchPurchaseFlow: " + sku + ", skuType: " + skuType + ", payload: " + backupData);
                        Platform.notifyUnity3dLogs("[doPayment.launchPurchaseFlow] skuId : " + sku + " | skuType : " + skuType);
                        Platform.LogPixel("Payment", "FinishOrder", itemName, "Java", "&orderId=" + orderId);

                        // A cached product launches at once. Otherwise a single-product details
                        // query runs first, and the state shows GETTING_INVENTORY while it waits.
                        SkuDetails skuDetails = mSkuDetailListCache.get(sku);

                        Log.d(TAG, "launchBillingFlow for " + sku);
                        if (skuDetails != null) {
                            launchBillingFlow(skuDetails, orderId);
                        } else {
                            List<String> askList = new ArrayList<>();
                            SkuDetailsParams skuDetailsParams = null;
                            askList.add(sku);

                            if (isSubs)
                                skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(askList).setType(BillingClient.SkuType.SUBS).build();
                            else
                                skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(askList).setType(BillingClient.SkuType.INAPP).build();

                            Log.d(TAG, "cache missing , querySkuDetailsAsync for " + sku);
                            this.setState(STATE_GETTING_INVENTORY);

                            mBillingClient.querySkuDetailsAsync(skuDetailsParams,
                                    (result, list) -> {
                                        this.setState(STATE_IDLE);

                                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            Log.e(TAG, "query:" + result.getDebugMessage());
                                            this.complainIAbResult(result);
                                            return;
                                        }


                                        // Only a reply whose first entry matches the requested id
                                        // is accepted, cached and launched. Anything else ends the
                                        // payment with an alert.
                                        if (list != null && list.size() > 0 && list.get(0).getSku().equals(sku)) {
                                            SkuDetails skuDetails2 = list.get(0);
                                            mSkuDetailListCache.put(sku, skuDetails2);
                                            launchBillingFlow(skuDetails2, orderId);
                                        } else {
                                            Log.e(TAG, "Query Production from Google end up with  Emtpy response");
                                            this.complain("Query Production from Google end up with  Emtpy response");
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        // Only exceptions thrown synchronously while starting the flow or query
                        // reach here; async failures are handled in their callbacks.
                        this.complain("Error launching purchase flow. Another async operation in progress.");
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Ends the client connection, returns to STATE_NONE and clears the inited flag, which together
     * let reInit or doPayment run setup again.
     */
    public void dispose() {
        this.cleanBillingHelper();
        this.setState(STATE_NONE);
        this._isInited = false;
    }

    /**
     * Ids are always appended, even when the query is skipped. For example, ids given before setup
     * finishes are sent by the inventory query that setup runs when nothing is pending.
     */
    public void getSkuDetail(ArrayList<String> skus) {
        moreSkus.addAll(skus);
        Log.d(TAG, "Pay getSkuDetail : _isSupport=" + this._isSupport + " _isInited=" + this._isInited);
        // Unsupported billing: the ids stay collected but are never queried.
        if(!this._isSupport && this._isInited) {
            Log.d(TAG, "Pay getSkuDetail canceled because init or support");
            return;
        }

        if (this.getState() != STATE_IDLE) {
            Log.d(TAG, "Pay getSkuDetail canceled because of state");
            return;
        }

        this.queryInventory(false);
    }

    /**
     * Receives every result of a billing flow and delivers each successful purchase through
     * processPurchase. An already-owned item triggers an inventory query, so the owned purchase is
     * found and delivered.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Idle is set before anything else so that the first purchase below is delivered and the
        // rest are queued.
        setState(STATE_IDLE);
        if (result == null) {
            Log.e(TAG, "onPurchasesUpdated result is null!");
            return;
        }
        Log.d(TAG, "Pay Purchase finished: " + result.getResponseCode());
        // An OK result with no purchase list is only logged.
        if (purchases == null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Platform.notifyUnity3dLogs("[doPayment] Purchase finished, result : " + result.toString() + " | purchase :  is null");
            return;
        }
        Platform.notifyUnity3dLogs("[doPayment] Purchase finished, result : " + result.getResponseCode() + " | purchase : " + purchases);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            for (Purchase purchase : purchases) {

                // The loop over product ids only logs them.
                Iterator<String> skuIter = purchase.getSkus().iterator();
                while (skuIter.hasNext()) {
                    String item = skuIter.next();
                    Log.e(TAG, "processPurchase for " + item);
                }
                // Delivery is interactive when the payment came straight from doPayment and quiet
                // when it came from the queue.
                processPurchase(purchase, !mIsFromPending);
            }

        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e(TAG, "onPurchasesUpdated() - ITEM_ALREADY_OWNED queryInventory");
            // The owned, unconsumed purchase is picked up by queryInventoryCB2 through the
            // inventory query and sent to delivery.
            queryInventory(!mIsFromPending);
        } else {
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
            complainIAbResult(result);
        }
    }

    /**
     * Identity mapping: the server's item id is the Play product id, e.g. "gold_pack" stays
     * "gold_pack".
     */
    public static String convertSkuIdToAndroid(String skuId) {
        return skuId;
    }

    /**
     * Returns INAPP for any argument. Subscription handling in doPayment depends on the order's
     * item_type, not on this value.
     */
    public static String getSkuIdAndroidItemType(String sku) {
        return BillingClient.SkuType.INAPP;
    }
}
