/*
 * Runs Login.doLogin off the UI thread, then on completion notifies through
 * LoginJNI.runDeviceLoginSuccess unless the login state is NEED_USER_CONFIRM.
 */
package com.sdk.platform;

import android.os.AsyncTask;
import android.util.Log;

public class LoginTask extends AsyncTask<String, String, String> {
    private Login login;
    static final String TAG = "cw_platformsdk";
    private String asyncType = "";
    public static final String asyncTypeDeviceLogin = "asyncTypeDeviceLogin";

	@Override
	protected void onPreExecute() {
		login = new Login();
	}

	@Override
	protected String doInBackground(String... params) {
		// The type is kept only for logging; doLogin runs whatever value is passed.
		asyncType = params[0].toString();
        Log.d(TAG, "doInBackground async type: " + asyncType);
        return login.doLogin();
	}

	@Override
	protected void onPostExecute(String response) {
        // The state is read from the shared store, not from the "" that doLogin returns.
        if (LoginDataStorage.loginState == LoginDataStorage.LOGIN_STATE_NEED_USER_CONFIRM) {
            Log.i(TAG, "onPostExecute: do nothing, loginState: " + LoginDataStorage.loginState + ", asyncType:" + asyncType);
            return;
        }
		LoginJNI.runDeviceLoginSuccess();
	}

	@Override
	protected void onProgressUpdate(String... text) {

	}

	@Override
	protected void onCancelled() {

	}
}
