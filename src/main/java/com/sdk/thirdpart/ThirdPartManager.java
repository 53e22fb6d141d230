/*
 * Keeps one shared instance that remembers the application and the latest activity from lifecycle
 * callbacks, and uses them to sign in with the first Google account on the device. The result
 * always reaches Platform.onGooglePlayLogin: the token on success, the empty string on any
 * failure. On success LoginDataStorage is filled before that call. applicationInit or an activity
 * callback must come before login so that AccountManager has a context.
 */
package com.sdk.thirdpart;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sdk.platform.LoginDataStorage;
import com.sdk.platform.Platform;

/**
 * Third-party sign-in. It follows the activity lifecycle to keep the current activity, and signs in
 * to Google Play with the device's Google account through AccountManager.
 */
public class ThirdPartManager {
    private static final String TAG = "cw_platformsdk";
    static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:profile";

    public enum ThirdPart { GooglePlay }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ThirdPartManager sInstance;
    private Application mApplication;
    private Activity mCurrentActivity;

    public static ThirdPartManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThirdPartManager();
        }
        return sInstance;
    }

    public void applicationInit(Application application) {
        mApplication = application;
    }

    public void activityCreate(Activity activity) {
        mCurrentActivity = activity;
    }

    public void activityStart(Activity activity) {
        mCurrentActivity = activity;
    }

    public void activityResume(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Pausing or stopping keeps the activity as the current one.
     */
    public void activityPause(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    /**
     * Only the remembered activity is forgotten, so a late destroy of an older activity does not
     * clear a newer one.
     */
    public void activityDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mCurrentActivity = activity;
    }

    public void login(ThirdPart thirdPart) {
        if (thirdPart == ThirdPart.GooglePlay) {
            loginGooglePlay();
        }
    }

    private void loginGooglePlay() {
        // Falls back to the application when no activity is current; the token request below then
        // receives a null activity.
        Context context = mCurrentActivity != null ? mCurrentActivity : mApplication;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Log.i(TAG, "Google Play login: no Google account on this device");
            Platform.onGooglePlayLogin("");
            return;
        }
        // When several accounts are present, only the first one returned is used.
        final Account account = accounts[0];
        // With a null handler, the callback runs on the main thread.
        accountManager.getAuthToken(account, GOOGLE_AUTH_TOKEN_TYPE, null, mCurrentActivity, future -> {
            String token = null;
            try {
                // getResult throws when the request is cancelled or fails; the token then stays
                // null and the check below reports the failure.
                token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                Log.i(TAG, "Google Play login: no auth token: " + e);
            }
            if (token == null || token.isEmpty()) {
                Log.i(TAG, "Google Play login: empty auth token for " + account.name);
                Platform.onGooglePlayLogin("");
                return;
            }
            // The account name fills both stored fields, and both are set before the game is told.
            LoginDataStorage.googlePlayID = account.name;
            LoginDataStorage.googlePlayAccountName = account.name;
            Platform.onGooglePlayLogin(token);
        }, null);
    }
}
