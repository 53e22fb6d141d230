/*
 * Hosts the game in a Unity activity and fills the static state in Platform that other code reads.
 * onCreate loads two native libraries, copies three string resources into Platform flags, calls
 * the superclass, narrows the window on screens that are not tall enough, records network info,
 * registers a local receiver, logs any launch deep link, fetches deferred app link data from the
 * Facebook SDK and starts Unity Ads. The lifecycle callbacks set Platform.hasFocus, log pixels,
 * forward pause and resume to Adjust, and pick up a push launch id from the start intent.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

public class MainUnityActivity extends UnityActivity implements IUnityAdsInitializationListener {
    static final String TAG = "cw_platformsdk";

    static long lastOnCreateTimeStamp;
    /**
     * Set in onCreate; stays null if the service lookup throws, since that failure is only logged.
     */
    private ConnectivityManager mConnectivityManager = null;


    /**
     * Built in onCreate, registered through LocalBroadcastManager for the "registrationComplete"
     * action by registerReceiver, and unregistered from the same manager in onDestroy.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    // AD
    // Instead of hardcoding your game ID in your application's source code, you should store it in your AndroidManifest and reference it.
    private String unityGameID = "4490337";
    // Boolean value that you can use to enable or disable test mode to ensure that you are not delivering live ads.
    private Boolean testMode = false;

    /**
     * Tries System.loadLibrary first; on UnsatisfiedLinkError it logs a pixel with reason "1" and
     * falls back to loading the file by absolute path. If that file is absent it logs reason "2"
     * and throws RuntimeException, which aborts the calling onCreate. An error thrown by
     * System.load itself is not caught here.
     */
    public static void loadSo(Context context, String libName) {
        boolean loadFailed = false;
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "[MainUnityActivity] loadSo1 failed: " + libName);
            Platform.LogPixel(Platform.Pixel_onLoadSo, libName, "1");
            loadFailed = true;
        }
        if (loadFailed) {
            // Example: libName "h" resolves to nativeLibraryDir followed by the separator and
            // "libh.so".
            String soPath = context.getApplicationInfo().nativeLibraryDir + File.separatorChar + "lib" + libName + ".so";
            if (new File(soPath).exists()) {
                System.load(soPath);
            } else {
                Log.e(TAG, "[MainUnityActivity] loadSo2 failed: " + soPath);
                Platform.LogPixel(Platform.Pixel_onLoadSo, soPath, "2");
                throw new RuntimeException(soPath + " not exist!");
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            //当前为横屏， 在此处添加额外的处理代码

        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            //当前为竖屏， 在此处添加额外的处理代码

        }
    }

    /**
     * Every result goes to both Platform photo handlers in turn with the same arguments; no
     * filtering by request code happens here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "[MainUnityActivity] onActivityResult(" + requestCode + "," + resultCode + "," + data);

        Platform.onPhotoActivityResult(requestCode, resultCode, data);

        Platform.OnPhotoPickActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load the native libraries before the Unity player is created.
        loadSo(this, "topgamesdk");
        loadSo(this, "h");

        Log.d(TAG, "MainUnityActivity onCreate(), now: " + (new Date()).getTime());
        Log.d(TAG, "SDK Version: 2020.04.06");

        // Each flag is reset to false before its resource is read, so only the exact string "true"
        // turns it on; any other value, including "TRUE", leaves it false.
        Platform.isAppForAmazon = false;
        String isAppForAmazon = getString(R.string.isAppForAmazon);
        if (isAppForAmazon.equals("true")) {
            Log.i(TAG, "isAppForAmazon is true");
            Platform.isAppForAmazon = true;
        } else {
            Log.i(TAG, "isAppForAmazon is false");
        }
        // Logged before setVariableToNative, so this line shows the prior native value and the log
        // after the call shows the new one.
        Log.i(TAG, "nativeVariables == " + Platform.getVariableToNative());

		Platform.is50mClient = false;
        String is50mClient = getString(R.string.is50mClient);
		if (is50mClient.equals("true")) {
            Log.i(TAG, "is50mClient is true");
            Platform.is50mClient = true;
        } else {
            Log.i(TAG, "is50mClient is false");
        }
        // The 50m flag reaches native code as 1 or 0.
        Platform.setVariableToNative(Platform.is50mClient ? 1 : 0);
        Log.i(TAG, "nativeVariables == " + Platform.getVariableToNative());

        Platform.isHD = false;
        String isHD = getString(R.string.isHD);
        if (isHD.equals("true")) {
            Log.i(TAG, "isHD is true");
            Platform.isHD = true;
        } else {
            Log.i(TAG, "isHD is false");
        }

        // The native libraries and all three Platform flags are in place before the superclass
        // onCreate runs, so anything it starts can read them.
        super.onCreate(savedInstanceState);

        DisplayMetrics defaultDisplay = getResources().getDisplayMetrics();
        Log.d(TAG, "OriScreenSize = " + defaultDisplay.widthPixels + "x" + defaultDisplay.heightPixels);

        WindowManager.LayoutParams window_params = getWindow().getAttributes();
        float height = defaultDisplay.heightPixels;
        float width = defaultDisplay.widthPixels;
        float sizeRatio = height / width;
        // When height/width is below 1.6 the window keeps the full height and gets width height /
        // 1.775, truncated. Example: a 1920 x 1080 landscape display gives ratio 0.5625, so width
        // becomes 1080 / 1.775 = 608.45, stored as 608. A 1200 x 1920 portrait display gives
        // exactly 1.6 and is left alone.
        if (sizeRatio < 1.6f) {
            double newWidth = defaultDisplay.heightPixels / 1.775;
            window_params.height = defaultDisplay.heightPixels;
            window_params.width = (int) newWidth;
            getWindow().setAttributes(window_params);
            Log.d(TAG, "NewScreenSize = " + window_params.width + "x" + window_params.height);
        }

        // Any Throwable here is logged and startup continues; Platform.mActiveNetInfo is then not
        // updated.
        try {
            mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Platform.mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();
            Platform.getNetworkType();
        } catch (Throwable e) {
            Log.e("Error", e.toString());
        }

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context);
            }
        };
        // Called after the receiver object exists; onDestroy unregisters this same instance.
        registerReceiver();

        Intent intent = getIntent();
        Uri data = intent.getData();

        // Only intents that carry data are logged, with the full URI as the pixel's data argument.
        if (data != null) {
            Log.d(TAG, "DeepLink: Data: " + data.toString());
            Platform.LogPixel("DeepLink", "Intent", "", "Java", data.toString());
        }

        // Facebook DeepLink
        Log.d(TAG, "Init facebook DeepLink with app id: " + getString(R.string.facebook_app_id));
        // Auto-init is enabled and the SDK fully initialized before the deferred link fetch below,
        // which uses the same app id resource.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        AppLinkData.fetchDeferredAppLinkData(this,
                getString(R.string.facebook_app_id),
                new com.facebook.applinks.AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        String urlPath = "";
                        if (appLinkData == null) {
                            // Deferred app link data could not be fetched

                        } else {
                            if (appLinkData.getTargetUri() != null) {
                                urlPath = appLinkData.getTargetUri().toString();
                                try {
                                    // Only the pixel receives the URL-encoded form; the log,
                                    // Platform field and Unity message get the raw string. An
                                    // encoding failure is printed and skips only the pixel.
                                    Platform.LogPixel("DeepLink", "Deferred", "", URLEncoder.encode(urlPath, "UTF-8"));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.d(TAG, "DeepLink: Deferred Data: " + urlPath);
                        Platform.FBDeferredData = urlPath;
                        UnityPlayer.UnitySendMessage("KernelEvent", "notifyDeepLinkData", urlPath);
                    }
                }
        );

        // AD
        UnityAds.initialize (this, unityGameID, testMode);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

    }

    @Override
    public void onInitializationComplete() {

    }

    /**
     * Platform.hasFocus follows window focus here but is also set by onPause, onResume, onStart,
     * onStop and onDestroy, so whichever of these ran last decides its value.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Platform.hasFocus = hasFocus;
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "[MainUnityActivity] WindowFocusChanged " + hasFocus);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "MainUnityActivity onPause().");
        super.onPause();
        // Adjust pause runs on the UI thread, while its resume counterpart in onResume runs on a
        // background task.
        Adjust.onPause();
        Platform.hasFocus = false;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "MainUnityActivity onResume().");
        super.onResume();
        Platform.hasFocus = true;

        // Adjust.onResume runs on an AsyncTask worker and any Throwable is printed, so a failure
        // there cannot interrupt the activity resume.
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    Adjust.onResume();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }
        }; task.execute();
        // Clears all pending push notifications each time the activity comes to the foreground.
        GameNotificationManager.cancelAllPushNotifications(this);
    }

    @Override
    public void onStart() {
        // The start pixel and the permission report happen before super.onStart.
        Platform.LogPixel(Platform.Pixel_onStart);
        checkNotificationPermission();
        Log.d(TAG, "MainUnityActivity onStart().");
        super.onStart();
        Intent intent = getIntent();
        if(intent != null) {
            // A launch from a push carries "open_push_id". It is stored in Platform.PushData and
            // logged as a launch pixel once: the extra is removed, so a later start skips it.
            String pushid = intent.getStringExtra("open_push_id");
            if(null != pushid) {
                Log.d(TAG, "App launched by " + pushid);
                Platform.PushData = pushid;
                Platform.LogPixel(Platform.Pixel_onFCMLaunch, pushid);
                intent.removeExtra("open_push_id");
            }
        }
        Platform.hasFocus = true;
    }

    @Override
    public void onStop() {
        Platform.LogPixel(Platform.Pixel_onStop);
        Log.d(TAG, "MainUnityActivity onStop().");
        super.onStop();
        Platform.hasFocus = false;
    }

    @Override
    public void onDestroy() {
        Platform.LogPixel(Platform.Pixel_onDestroy);
        Log.d(TAG, "MainUnityActivity onDestroy().");
        // Unregisters from LocalBroadcastManager, matching the registration made in
        // registerReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
        Platform.hasFocus = false;
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    /**
     * Reports "YES" or "NO" to Platform.onCheckNotification on every onStart, so a permission
     * change made while the app was in the background is picked up on return.
     */
    private void checkNotificationPermission(){
        NotificationManagerCompat managerCompat;
        managerCompat = NotificationManagerCompat.from(this);
        if( null != managerCompat) {
            boolean isEnabled = managerCompat.areNotificationsEnabled();
            String result = (isEnabled)?"YES":"NO";
            Log.d(TAG, "notification permission = " + result);
            Platform.onCheckNotification(result);
        }
    }
}
