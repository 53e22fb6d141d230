/*
 * Static entry points for the login flow. onDologin stores the four endpoint URLs, derives the
 * pixel domain and starts a LoginTask on the thread-pool executor from the UI thread. The run*
 * helpers post result notifications to Platform on the UI thread.
 */
package com.sdk.platform;

import android.os.AsyncTask;
import android.util.Log;

public class LoginJNI {
    static final String TAG = "cw_platformsdk";

	public static void onDologin(final String dlURL,
                                 final String cgcURL,
                                 final String cgbURL,
                                 final String ggURL
	) {
        LoginDataStorage.deviceLoginURL = dlURL;
        LoginDataStorage.gameCenterCheckURL = cgcURL;
        LoginDataStorage.gameCenterBindURL = cgbURL;
        LoginDataStorage.googleAccountLoginURL = ggURL;
        String[] vars = dlURL.split("index.php");
        if (vars.length > 0) Platform.pixelDomain = vars[0];

        Log.i(TAG, "onDologin deviceLoginURL: " + LoginDataStorage.deviceLoginURL);
        Log.i(TAG, "onDologin gameCenterCheckURL: " + LoginDataStorage.gameCenterCheckURL);
        Log.i(TAG, "onDologin gameCenterBindURL: " + LoginDataStorage.gameCenterBindURL);
        Log.i(TAG, "onDologin googleAccountLoginURL: " + LoginDataStorage.googleAccountLoginURL);
        Log.i(TAG, "onDologin domain: " + Platform.pixelDomain);

        // The AsyncTask is created and executed on the UI thread, as AsyncTask requires.
        // THREAD_POOL_EXECUTOR lets it run in parallel with other tasks.
        Platform.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				LoginTask task = new LoginTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LoginTask.asyncTypeDeviceLogin);
			}
		});
	}

    /**
     * LoginTask calls this after every outcome except NEED_USER_CONFIRM, failures included, so
     * receivers must check loginState.
     */
    public static void runDeviceLoginSuccess(){
        Platform.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Platform.notifyLoginResult();
            }
        });
    }

    public static void runGooglePlayLoginSuccess(final String linkedGoogleID){
        Platform.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"Java Login Response: " + "linkedGoogleID->" + linkedGoogleID);
                Platform.notifyGooglePlayLoginResult(linkedGoogleID);
            }
        });
    }

    public static void runRestartGame(){
        Log.i(TAG, "runRestartGame");
        Platform.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Platform.notifyRestartGame();
            }
        });
    }
    
}
