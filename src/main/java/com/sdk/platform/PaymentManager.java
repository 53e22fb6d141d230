/*
 * Runs the shared part of an in-app payment flow: it keeps the three server URLs, a numeric state
 * whose changes drive a progress dialog, queues of pending purchases and payment IDs, and checks
 * of server JSON replies. init parses the URL string and then calls doInit. The hook methods that
 * do the billing work are empty in this class. processPendingPurchaseOrPayment runs only in
 * STATE_IDLE and starts at most one queued item per call, taking purchases before payment IDs.
 * Errors reach the user through complain, which logs and shows an alert only when an Activity has
 * been set.
 */
package com.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PaymentManager {

	static final String TAG = "cw_platformsdk";

	public static final int RC_REQUEST = 11211;

	/**
	 * Codes compared against the server's "error_code" in checkServerResponse.
	 * ERROR_PAY_HAS_BEEN_PROCESSED has no case of its own there, so it gets the generic message.
	 */
	public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
	public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
    public static final int GIAP_ERROR_DELIVER_ERROR = 3;
	public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;
	public static final int	ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID	=62;
	public static final int	ERROR_PAY_HAS_BEEN_PROCESSED = 63;
	
	protected String _requestUrl;
	protected String _deliverUrl;
	protected String _getkeyUrl;
	protected PaymentProgressDialog _progressDlg;
	protected String _publicKey;
	
	protected static GooglePaymentManager _instanceGoogle;

	/**
	 * Read by processPendingPurchaseOrPayment, which refuses work only when this is false and
	 * _isInited is true.
	 */
	protected Boolean _isSupport = false;
	public boolean isSupport() {
		return _isSupport;
	}
	/**
	 * Logs at error level and then pops a dialog, so every user-facing error also shows up in
	 * logcat.
	 */
	public void complain(String message) {
		Log.e(TAG, message);
		alert(message);
	}

	/**
	 * Does nothing without an Activity. Any exception from building or showing the dialog is
	 * swallowed, so an alert can silently fail to appear.
	 */
	protected void alert(String message) {
		if(_parentActivity==null) return ;
		try{
			AlertDialog.Builder bld = new AlertDialog.Builder(_parentActivity);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			Log.d(TAG, "Showing alert dialog: " + message);
			AlertDialog dlg = bld.create();
			dlg.show();
		} catch(Exception e){
		}
	}
	
	/**
	 * In this class this only resets the state, which also dismisses the progress dialog through
	 * setState.
	 */
	protected void cleanBillingHelper() {
		setState(STATE_NONE);
	}
	
	public static final int STATE_NONE=0;
	public static final int STATE_INITING=1;
	public static final int STATE_GETTING_INVENTORY=3;
	public static final int STATE_CONSUMING_ITEM=4;
	public static final int STATE_GETTING_PAYMENT_ORDER=5;
	public static final int STATE_PURCHASING_IAP_ITEM=6;
	public static final int STATE_CHECKING_PAYMENT_RESULT=7;
	public static final int STATE_DELIVERING_GAME_ITEM=8;
	public static final int STATE_IDLE=9;
	/**
	 * Starts at STATE_NONE. STATE_IDLE is the only value in which queued work is processed.
	 */
	protected int _state = STATE_NONE;
	protected Activity _parentActivity = null; //for showing hint dialog
	protected Boolean _isInited = false;

	/**
	 * FIFO queues drained by processPendingPurchaseOrPayment, one element per call, purchases
	 * first.
	 */
	protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
	protected List<String> _pendingPaymentDataList = new ArrayList<String>();
 	protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();
	public int getState(){
		Log.e(TAG, "Pay getState is " + _state);
		return _state;
	}
	/**
	 * The five working states only change the text of an existing dialog. All other states,
	 * including IDLE, PURCHASING and CHECKING, dismiss it. This method never creates the dialog,
	 * so showProcessDlg must run first or the message is not shown.
	 */
	public void setState(int state){		
		Log.e(TAG, "Pay setState : " + _state + "->" + state);
		_state = state;
		if(state == STATE_INITING) setProgressMessage(getString(R.string.payment_state_initing));
		else if(state == STATE_DELIVERING_GAME_ITEM) setProgressMessage(getString(R.string.payment_state_delivering));
		else if(state == STATE_GETTING_PAYMENT_ORDER) setProgressMessage(getString(R.string.payment_state_ordering));
		else if(state == STATE_CONSUMING_ITEM) setProgressMessage(getString(R.string.payment_state_consuming));
		else if(state == STATE_GETTING_INVENTORY) setProgressMessage(getString(R.string.payment_state_query_inventory));
		else removeProgressDlg();
	}
	
	/**
	 * Created lazily on the first call and reused afterwards, so every caller shares one instance.
	 */
	public static GooglePaymentManager singletonGoogle() {
        if (_instanceGoogle == null) {
            _instanceGoogle = new GooglePaymentManager();
        }
		Log.d(TAG, "Use GooglePaymentManager");
        return _instanceGoogle;
    }
	/**
	 * Returns its argument unchanged, so iOS and Android SKU IDs are the same here.
	 */
	public static String convertSkuIdToAndroid(String iosSkuId) {
		return iosSkuId;
	}
	
	protected void consumePurchase(final Purchase purchase, final boolean isForInitRestore) {}
	protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {return true;}
	protected void doInit(final Boolean isForInitRestore) {}
	protected void processPurchase(final Purchase purchase, final boolean isForInitRestore) {}
	protected void queryInventory(final boolean isForInitRestore) {}
	protected void complainIAbResult(BillingResult result) {}
	public void doPayment(String paymentID, final Boolean isForInitRestore) {}
	
	/**
	 * A local error code of 0 means the request had no local failure, and nothing is shown. Codes
	 * other than network and bad-status get a generic message, and their details go only to the
	 * log.
	 */
	protected void complainLocalError(JSONObject json) {
		int errorCode = URLConnectionHelper.getLocalError(json);
		if(errorCode == 0) return;
		if(errorCode == URLConnectionHelper.LOCAL_ERROR_NETWORK) {
			complain(getString(R.string.payment_networking_error));
		} else if(errorCode == URLConnectionHelper.LOCAL_ERROR_BAD_STATUS) {
			complain(getString(R.string.payment_bad_repsonse_status));
		} else {
			String details = URLConnectionHelper.getLocalErrorMessage(json);
			Log.d(TAG, details);
			complain(getString(R.string.payment_request_server_exception));
		}
	}
	
	public void reInit(Activity parentActivity) {
		
	}
	
	/**
	 * Without an Activity, returns a placeholder such as "String(2131) " built from the resource
	 * ID, so callers always get a non-null text.
	 */
	protected String getString(int id, Object ... a) {
		if(_parentActivity!=null) return _parentActivity.getString(id, a);
		return "String(" + id + ")";
	}
	/**
	 * Stores the Activity before the early returns, so a repeated call still updates the dialog
	 * host. The URLs are expected as three newline-separated lines: request, get-key, deliver.
	 */
	public void init(Activity parentActivity, String urls) {
		_parentActivity = parentActivity;
		if(_isInited) {
			return;
		}
		
		if(getState() == STATE_INITING) {
			return;
		}
		Log.d(TAG, "Init Pay Urls:" + urls);

		// String.split drops trailing empty strings. "a\nb\n" yields two items and is rejected
		// here, while "a\n\nc" yields three items and is caught by the empty-length check below.
		String[] list = urls.split("\n");
		if(list.length < 3) {
			complain("urls: " + urls + " is malformat");
			return;
		}
		_requestUrl = list[0];
		_getkeyUrl = list[1];
		_deliverUrl = list[2];
		if(_requestUrl.length() == 0 || _getkeyUrl.length() == 0 || _deliverUrl.length() ==0) {
			complain("urls: " + urls + " is malformat");
			return;
		} 

		// Does not set _isInited itself, so init can reach doInit again until some other code sets
		// it.
		doInit(false);
	}
	/**
	 * Returns true when it has started a queued purchase or payment, and false when it is not
	 * ready or both queues are empty.
	 */
	public boolean processPendingPurchaseOrPayment(Boolean isForInitRestore) {

		// The unsupported check applies only after init has finished, so before that the state
		// check below decides.
		if(_isSupport == false && _isInited == true) {
			Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
			Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] processPendingPurchase Your phone is not support Google Billing.");
			return false;
		}
		if(getState() != STATE_IDLE) {
			Log.d(TAG, "processPendingPurchase is not inited ");
			Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] processPendingPurchase is not inited");
			return false;
		}
		if(_pendingPurchaseList.isEmpty() == false) {
			Log.d(TAG, "process next pending purchase");
			Platform.notifyUnity3dLogs("[processPendingPurchaseOrPayment] process next pending purchase");
			Purchase next = _pendingPurchaseList.get(0);
			_pendingPurchaseList.remove(0);
			processPurchase(next, isForInitRestore);
			return true;
		} else if (_pendingPaymentDataList.isEmpty() == false) {
			String paymentID = _pendingPaymentDataList.get(0);
			_pendingPaymentDataList.remove(0);
			// Queued payments always run with isForInitRestore false, whatever the caller passed.
			doPayment(paymentID, false);
			return true;
		}
		return false;
	}
	public HashMap<String, String> amazonRequestIDOrderList = new HashMap<String, String>();
	public HashMap<String, String> amazonReceiptIDList = new HashMap<String, String>();
	public HashMap<String, String> amazonDeleveringIDList = new HashMap<String, String>();
	protected String getIabErrorString(int responseCode)
	{
		return "unkonw error(" + responseCode + ")";
	}
	/**
	 * Creates a dialog only if none exists. If show throws, the instance is kept, so a later call
	 * does not try again until removeProgressDlg clears it.
	 */
	protected void showProcessDlg() {
		if (_progressDlg == null && _parentActivity != null) {
			_progressDlg = new PaymentProgressDialog(_parentActivity);
			try {
				_progressDlg.show();
			} catch (Throwable ex) {
			}
		}
	}
	/**
	 * Nulls the field even when dismiss throws, so the next showProcessDlg builds a fresh dialog.
	 */
	protected void removeProgressDlg() {
		if(_progressDlg != null) {
			try{
				_progressDlg.dismiss();
			}catch (Throwable ignore) {
			}
			_progressDlg = null;
		}
	}
	protected void setProgressMessage(String message) {
		if (_progressDlg != null)
			_progressDlg.setMessage(message);
	}

	/**
	 * Clearing _isInited lets a later init run the full setup again.
	 */
	public void dispose() {
		cleanBillingHelper();
		setState(STATE_NONE);
		_isInited = false;
	}

	/**
	 * Needs _parentActivity to be set. OK re-runs processPurchase on the same purchase with
	 * isForInitRestore true.
	 */
	protected void showPurchaseErrorDlg(final Purchase purchase) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_parentActivity);
		builder.setMessage(getString(R.string.payment_deliver_failed));

		builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				processPurchase(purchase, true);
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Returns 0 on success, -1 when "error_code" is missing, -2 when it is non-zero, and -3 when a
	 * field in searchFields is missing. With isForInitRestore true, no dialogs are shown and only
	 * the code is returned. For example, {"error_code":0} with searchFields {"order"} gives -3.
	 */
	public int checkServerResponse(JSONObject json, String tag, String[] searchFields, boolean isForInitRestore) {
    	if(json.has("error_code") == false) {
    		if(isForInitRestore == false) {
				complain(tag + ":"+ getString(R.string.payment_server_reponse_malformat));
				String logTitle = "[checkServerResponse] " + getString(R.string.payment_server_reponse_malformat);
				Platform.notifyUnity3dLogs(logTitle);
			}
    		return -1;
    	}
    	// optInt yields 0 for a value it cannot read as a number, and 0 counts as success here.
    	int err = json.optInt("error_code");
    	if(err != 0) {
			if(isForInitRestore == false) {
				String errStr = "";
				String complainPrefix = "";
				switch(err) {
					case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
						errStr += getString(R.string.payment_bad_client);
						break;
		            case GIAP_ERROR_DELIVER_VERIFY_FAILED:
						errStr += getString(R.string.payment_deliver_verification_failed);
						break;
		            case GIAP_ERROR_DELIVER_ERROR:
						errStr += getString(R.string.payment_deliver_failed);
						break;
		            case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
						errStr += getString(R.string.payment_order_failed);
						break;
                    case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
                        errStr += getString(R.string.payment_deliver_failed);
                        break;
		            default:
						// Only unknown codes get the tag prefix. Known codes show their localized
						// text alone.
						complainPrefix = tag + ":";
						errStr += getString(R.string.payment_server_reponse_error_code, err);
						break;

				}
				complain(complainPrefix + errStr);
				Platform.notifyUnity3dLogs("[checkServerResponse] error_code : " + err + " | " + errStr);
			}
    		return -2;
    	}
    	// Fields are checked in array order, and the first missing one stops the check.
    	for(int i=0; i<searchFields.length; i ++) {
    		if(json.has(searchFields[i])) continue;
    		if(isForInitRestore == false) {
				complain(tag + ":"+ getString(R.string.payment_server_reponse_missing_field, searchFields[i]));
			}
    		return -3;
    	}
    	return 0;
    }

	static final String SERVER_ERROR_CODE_NAME = "error_code";
}
