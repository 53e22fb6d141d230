/*
 * Static bridge between the Unity game layer, native code and Android services. init must run
 * first: it stores the context, binds a main-thread Handler, chooses the writable directory,
 * passes the apk and obb paths to native code, reads version data, starts a background
 * advertising-id lookup, gathers device details and registers a battery receiver. Most game-facing
 * methods post their work through runOnUIThread and answer through UnityPlayer.UnitySendMessage to
 * the "KernelEvent" object. Device, ad-id and attribution values live in shared static fields that
 * getAppParam joins into one query string. preProcessAdId runs once, guarded by
 * getGpsAdIdFinished, to settle the stored ids and send the cached pixels.
 */
package com.sdk.platform;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.GooglePlayServicesClient;
import com.adjust.sdk.Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.sdk.thirdpart.ThirdPartManager;
import com.unity3d.player.UnityPlayer;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import zendesk.commonui.UiConfig;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Request;
import zendesk.support.RequestStatus;
import zendesk.support.RequestUpdates;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Holds static state only. Every member that reads sContext or applicationHandler depends on init
 * having run, and several cast sContext to UnityActivity.
 */
public class Platform
{
	public static final String PERMISSION_PARAM_NOTICE = "Please turn on the permissions in the \"Settings-App permissions\".";
	public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 100;
	/**
	 * Request code that GetPermissionByParam passes to ActivityCompat.requestPermissions.
	 */
	public static final int MY_PERMISSIONS_REQUEST_OTHER = 101;
	/**
	 * init fills packageName from the application context. The FileProvider authority built in
	 * ResetCustomAvatarUrl, shareMsg and InstallAPK is this value plus ".fileprovider", so those
	 * calls rely on init having set it.
	 */
	public static String packageName = "";
	public static String appVersion = "";
	/**
	 * Holds PackageInfo.versionCode, copied in init, despite the name.
	 */
	public static int obbVersion = 0;
	/**
	 * Set by init. showConfirmDialog calls it without a null check, so a confirm dialog requested
	 * before init throws.
	 */
	public static U3DBridgeListener sU3DBridgeListener;
	static final String TAG = "cw_platformsdk";
	static final String SDKVersion = "2020.04.06";
	/**
	 * Read by CppAddNotificationForUpdateFinish: while it is false, that method posts the
	 * update-finished notification.
	 */
	public static boolean hasFocus = true;//for push,from focus to notify;
	/**
	 * The context handed to init. activity(), getSharedPreferences, getSystemAndroidId and
	 * getAndroidId cast it to UnityActivity, so it must be that activity and not an application
	 * context.
	 */
	private static Context sContext;
    private static String sPackageName;
    /**
     * The directory chosen in init and returned by getWritablePath. It stays null until init runs.
     */
    private static String sFileDirectory;

    //-----------------------------
    static String AdjustAdid = "";
    static String AdjustTrackerToken = "";
    static String AdjustTrackerName = "";
    static String AdjustLabel = "";
    /**
     * Set by getAppParam when no Adjust adid is known yet. AdjustOnAttributionChanged then posts
     * the attribution once an adid shows up and clears the flag.
     */
    static boolean needTrackAdjust = false;
    public static String FBDeferredData = "";
    public static String PushData = "";
    public static String apiLevel = "";
	public static String cpuType = "";
	public static String mcc = "";
	public static String mnc = "";
	public static String macAddress = "";
	public static String localeCountry = "";
	public static String localeLanguage = "";
	public static String displayWidth = "";
	public static String displayHeight = "";
	public static String deviceNetworkType = "";
	public static String deviceType = "";
	public static String screenDensity = "";
	public static String screenFormat = "";
	public static String screenSize = "";
    //------------------------------
    public static int screen_width=0;
    public static int screen_height=0;
    public static boolean isAppForAmazon = false;
    public static boolean isHD = false;
	public static boolean is50mClient = false;
    public static String pixelDomain = "";
    //------------------------------
    //push
    public static String pushNotifyTitle;
    public static String pushNotifyText;
    //------------------------------
    //alert
    public static String appRateAlertTitle;
    public static String appRateAlertMessage;
    public static String appRateAlertCancelTitle;
    public static String appRateAlertRateTitle;
    public static String appRateAlertRateLaterTitle;
    //------------------------------
    private static Handler applicationHandler;
	/**
	 * Path and Uri of the shared output_image.jpg. ResetCustomAvatarUrl sets them, and the camera,
	 * crop and result steps read them, so only one photo flow can be in progress at a time.
	 */
	private static String customAvatarPath;
	private static Uri customAvatarUri;
	/**
	 * Request codes for the photo chain: capture or pick, then crop. onPhotoActivityResult ignores
	 * any other code.
	 */
	private static final int openCamera = 1001;
	private static final int openAlbum = 1002;
	private static final int openSize = 1003;
	private static OnActivityResultCallBack activityCallBack = null;
	/**
	 * Filled by the GpsAdidTask worker thread. It can still be empty when preProcessAdId runs
	 * after the 5-second timeout.
	 */
	public static String gpsAdId = "";
	public static boolean getGpsAdIdFinished = false;
	/**
	 * Insertion-ordered, so preProcessAdId sends the cached pixel names in the order they were
	 * added. Only the keys are used.
	 */
	public static Map<String,String> arrCachedPixel = new LinkedHashMap<String, String>();

    public static boolean isAmazonApp() {
        return isAppForAmazon;
    }

    public static Context getContext(){
        return sContext;
    }

    private static final String CONNECTIVITY_SERVICE = null;
    /**
     * getNetworkType reads this. While it is null, the network type reports as "NONE".
     */
    static NetworkInfo mActiveNetInfo = null;
    /**
     * Set by doLogin from its assetsVersion argument. clientVersion() returns "" until doLogin has
     * run.
     */
    private static String _clientVersion ="";
    public static String clientVersion(){
        return _clientVersion;
    }
    public static String appDataVersion(){
        return nativeGetAppDataVersion();
    }
    public static String getVariableToNative(){
        return nativeGetPlatformVariable();
    }

    public static void setVariableToNative(int flag){
        nativeSetPlatformVariable(flag);
    }

	public static void init(final Context pContext, final U3DBridgeListener pU3DBridgeListener)
    {
        Log.i(TAG, "Platform.init()");
		sContext = pContext;
        // The Handler is tied to the main looper, so work posted through runOnUIThread always runs
        // on the UI thread, whichever thread the game calls from.
        applicationHandler = new Handler(sContext.getMainLooper());
		sU3DBridgeListener = pU3DBridgeListener;
        ApplicationInfo appInfo = sContext.getApplicationInfo();
        sPackageName = appInfo.packageName;

		// obb stays empty unless the OBB helper reports an obb in use or the isAAB resource is
		// "true".
		String apk = "";
		String obb = "";
        try {
            // Directory choice: use <external>/Android/data/<package>/ if it exists or can be
            // created. If it still does not exist but storage reports MEDIA_MOUNTED, that path is
            // kept anyway. Otherwise use the internal files directory. If anything throws, fall
            // back to the fixed /data/data/<package>/ path.
            File basePath = sContext.getFilesDir();
            File sdcardBasePath = Environment.getExternalStorageDirectory();
            if (sdcardBasePath == null){
                sFileDirectory = basePath.getAbsolutePath();
			}
			else{
                String sExternalDataDir = sdcardBasePath.getAbsolutePath() + "/Android/data/" + appInfo.packageName + "/";
                Log.d(TAG, "sExternalDataDir: " + sExternalDataDir);
                // lets the system create the app-specific external directory
                sContext.getExternalFilesDir(null);
                File dst = new File(sExternalDataDir);
                if(!dst.exists()){
                    Log.d(TAG, "need create fExternalDataDir");
                    if(!dst.mkdirs()){
                        Log.d(TAG, "create fExternalDataDir failed");
                    }
                }
                if (dst.exists()) {
                    sFileDirectory = dst.getAbsolutePath();
                    Log.d(TAG, "fExternalDataDir exists, so sFileDirectory set to fExternalDataDir ");
                } else {
                    Log.d(TAG, "sExternalDataDir is not exists, state is: " + Environment.getExternalStorageState());
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Log.d(TAG, "sFileDirectory set to fExternalDataDir ");
                        sFileDirectory = dst.getAbsolutePath();
                    } else {
                        Log.d(TAG, "sFileDirectory set to fFilesDir ");
                        sFileDirectory = basePath.getAbsolutePath();
                    }
                }
            }
        }
        catch( Throwable t )
        {
            t.printStackTrace();
            sFileDirectory = "/data/data/" + appInfo.packageName + "/";
        }
        Log.d(TAG, "sFileDirectory is " + sFileDirectory);

        // The 50M client skips the obb check entirely, so obb stays empty for it unless the isAAB
        // branch below sets it.
        if (!is50mClient) {
            ObbHelper.checkObb();
            if (ObbHelper.isUsingObb()) {
                obb = ObbHelper.getObbFileName();
            }
        }
        apk = appInfo.sourceDir;
        Log.d(TAG, "apk path set to: " + apk);
        if(obb != "")
            Log.d(TAG, "obb path set to: " + obb);
        // When the isAAB resource reads "true", the second path becomes the asset split next to
        // the base apk: for example, ".../base.apk" becomes ".../split_PADAssets.apk". This
        // overrides any obb name found above.
        String needPadAsset = getContext().getString(R.string.isAAB);
        if(needPadAsset.equals("true")) {
            obb = apk.replace("base.apk", "split_PADAssets.apk");
            Log.d(TAG, "aab path set to: " + obb);
        }
        // This must come after both paths are final, because native code receives them only here.
        nativeSetApkPath(apk, obb);
        //delete obb file for 50M client
        if (is50mClient) {
            String obbFolder = ObbHelper.getObbBasePath(getContext());
            Log.d(TAG, "Obb folder is [" + obbFolder + "].");
            boolean bIsDeleteFile = false;
            File fObbFolder = new File(obbFolder);
            if (fObbFolder.isDirectory()) {
                try {
                    for (File f : fObbFolder.listFiles()) {
                        if (f.isFile()) {
                            Log.d(TAG, "Delete obb file: " + f.getName());
                            if (f.delete()) {
                                bIsDeleteFile = true;
                            }
                        }
                    }
                    if (bIsDeleteFile) {
                        Log.d(TAG, "Obb file deleted, need delete json file");
                        nativeDeleteJsonFile();
                    }
                }catch (Throwable t){
                    t.printStackTrace();
                }
            } else {
                Log.d(TAG, "Obb folder [" + obbFolder + "] is not exists.");
            }
        }

        try {
            Context context = sContext.getApplicationContext();
            packageName = context.getPackageName();
            if (packageName == null)
                packageName = "";

            PackageManager manager = context.getPackageManager();
            // Fills packageName, obbVersion (from versionCode) and appVersion. A failure leaves
            // the earlier values, which default to "" and 0.
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            obbVersion = info.versionCode;
            appVersion = info.versionName;
            if(appVersion == null){
                appVersion = "";
            }

            Log.d(TAG, "App : " + obb);
        }
        catch( Throwable t )
        {
            t.printStackTrace();
        }

        // Starts the ad-id lookup on its own thread and returns at once. gpsAdId is therefore
        // usually still empty while initClientInfo and anything else in init run.
        getGpsAdId();
        initClientInfo();

        // Registers the receiver once per process through the null check, even if init is called
        // again. batteryLevel keeps its default of 50 until the receiver changes it.
        if(batteryReceiver == null)
        {
            batteryReceiver = new BatteryReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            sContext.registerReceiver(batteryReceiver, filter);
        }
	}

	/**
	 * Fills the device-description fields that getAppParam later appends. The Adjust Util helpers
	 * supply mcc, mnc, network type, CPU ABI and locale. If any step throws, the catch leaves
	 * every field after that step at its previous value, which is "" by default.
	 */
	private static void initClientInfo(){
	    try{
            // Get context
            Context context = sContext.getApplicationContext();

            // Obtain easy to get data first
            apiLevel = String.valueOf(Build.VERSION.SDK_INT);
            mcc = Util.getMcc(context);
            mnc = Util.getMnc(context);
            macAddress = getMacAddress(context);
            deviceNetworkType = String.valueOf(Util.getNetworkType(context));

            // CPU type
            cpuType = Util.getCpuAbi();
            // When the Util helper yields nothing, the CPU ABI falls back to the one Build
            // reports.
            if (cpuType == null || cpuType.isEmpty()) {
                cpuType = Build.CPU_ABI;
            }

            // Get resources
            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();

            // Screen layout bitmask
            int screenLayout = configuration.screenLayout;

            // Locale
            localeCountry = Util.getLocale(configuration).getCountry();
            localeLanguage = Util.getLocale(configuration).getLanguage();

            // Display metrics
            displayWidth = String.valueOf(displayMetrics.widthPixels);
            displayHeight = String.valueOf(displayMetrics.heightPixels);
            deviceType = getDeviceType(screenLayout);
            screenFormat = getScreenFormat(screenLayout);
            screenSize = getScreenSize(screenLayout);

            // Density
            screenDensity = getScreenDensity(displayMetrics);
        }catch (Throwable t){
	        t.printStackTrace();
        }
    }

    /**
     * Buckets densityDpi into three labels: 0 gives null, below 140 gives "low", above 200 gives
     * "high", and 140 through 200 inclusive gives "medium". For example, 160 gives "medium" and
     * 240 gives "high".
     */
    public static String getScreenDensity(DisplayMetrics displayMetrics) {
        int densityDpi = displayMetrics.densityDpi;
        if (densityDpi == 0) return null;
        else if (densityDpi < 140) return "low";
        else if (densityDpi > 200) return "high";
        else return "medium";
    }

    /**
     * Deletes fileList4.json under the app's external Android/data folder if it is present. The
     * result of delete() is ignored, so the log says deleted even when the delete fails.
     */
    private static void deleteJsonFile(){
        Context context = getContext();
        String packageName = context.getApplicationInfo().packageName;
        String obbFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + File.separator + "Android" + File.separator
                + "data" + File.separator + packageName + File.separator + "fileList4.json";
        File f = new File(obbFileName);
        Log.d(TAG, "Json File is [" + obbFileName + "].");
        if (f.exists()) {
            f.delete();
            Log.d(TAG, "Json File [" + obbFileName + "] is deleted.");
            return;
        } else {
            Log.d(TAG, "Json File [" + obbFileName + "] is not exists.");
            return;
        }
    }

    /**
     * Deletes depth-first: each child goes before its parent. It stops at the first child that
     * cannot be deleted, returns false, and leaves the remaining siblings and the parent in place.
     */
    private static boolean deleteDir(File dir){
        if(dir.isDirectory()){
            String[] children = dir.list();
            for(int i=0;i<children.length;i++){
                boolean success = deleteDir(new File(dir,children[i]));
                if(!success){
                    return false;
                }
            }
        }
        return dir.delete();
    }

	/**
	 * Always posts, even when already on the main thread, so the Runnable runs later and never
	 * inline. Posts made before init are lost.
	 */
	public static void runOnUIThread( final Runnable pRunnable )
	{
		if( applicationHandler != null )
		{
			applicationHandler.post(pRunnable);
		}
	}

	/**
	 * Returns sContext cast to UnityActivity. It returns null before init and throws
	 * ClassCastException if init received another kind of Context.
	 */
	public static UnityActivity activity() {
        if (sContext == null)
            return null;

        return (UnityActivity)sContext;
    }

    /**
     * Reads a delay in seconds, stored as a Long or a numeric String, and adds it to dateBase. For
     * example, dateBase at 1,000 ms and "30" give a Date at 31,000 ms. A value of 0 means no end
     * and gives Date(Long.MAX_VALUE). A null bundle, a missing key, another type or an unparsable
     * string give null. A null dateBase throws unless the value is 0.
     */
    public static Date getBundleLongAsDate(Bundle bundle, String key, Date dateBase) {
        if (bundle == null) {
            return null;
        }
        Object secondsFromNowObj = bundle.get(key);
        long secondsFromNow = 0;

        if (secondsFromNowObj instanceof Long) {
            secondsFromNow = (Long) secondsFromNowObj;
        } else if (secondsFromNowObj instanceof String) {
            try {
                secondsFromNow = Long.parseLong((String) secondsFromNowObj);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }

        if (secondsFromNow == 0) {
            return new Date(Long.MAX_VALUE);
        } else {
            return new Date(dateBase.getTime() + (secondsFromNow * 1000L));
        }
    }

    public static String getWritablePath()
    {
        return sFileDirectory;
    }

    public static void doPayment(String xdata)
    {
        Log.i(TAG, "doPayment() xdata: " + xdata);
        // The second argument is always false from this entry point.
        PaymentManager.singletonGoogle().doPayment(xdata, false);
    }

	/**
	 * Runs the payment setup on the UI thread with the current activity. When isAmazonApp() is
	 * true, nothing happens.
	 */
	public static void initPayment(final String urls)
	{
		Log.i(TAG, "initPayment get: " + urls);
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
                if (!isAmazonApp()) {
					PaymentManager.singletonGoogle().init(activity(), urls);
				}
			}
		});
	}

	public static void UpdateSkuPrices(String payIds){
		// The comma-separated ids are split on the calling thread and empty entries are dropped:
		// "a,,b," yields [a, b]. Only the finished list is passed to the UI-thread Runnable.
		String[] ids = payIds.split(",");
		final ArrayList<String> idsArray = new ArrayList<String>();
		for (int i = 0; i < ids.length; i++) {
			if(ids[i] != null && ids[i].length() > 0)
				idsArray.add(ids[i]);
		}
        Log.d(TAG, "UpdateSKUPrice with ids: " + payIds);
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
                if (!isAmazonApp()) {
					PaymentManager.singletonGoogle().getSkuDetail(idsArray);
				}
			}
		});
	}

	// local notifications
	public static void addLocalNotification(String szTitle, String text, String xnId, String xtriggerTime,
			String xrepeatInterval){
		// The parses run on the caller's thread, so a malformed number throws to the caller before
		// anything is posted. The repeat interval arrives in seconds and is multiplied by 1000.
		// The trigger time is passed through unchanged; CppAddNotificationForUpdateFinish passes
		// epoch milliseconds.
		final Integer nId = Integer.parseInt(xnId);
		final Long triggerTime = Long.parseLong(xtriggerTime);
		final Long repeatInterval = Long.parseLong(xrepeatInterval);

		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if( sContext != null )
				{
					PlatformAlarmManager.addLocalNotify(sContext.getApplicationContext(), szTitle, text, nId, triggerTime, repeatInterval * 1000);
				}
			}
		});
	}

    public static void cancelLocalNotification(String xnid){
		// The id is parsed before posting, so a non-numeric id throws to the caller. The cancel
		// runs on the UI thread and is skipped while sContext is null.
		final Integer nid = Integer.parseInt(xnid);
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if( sContext != null )
				{
					PlatformAlarmManager.cancelNotification(sContext.getApplicationContext(), nid);
				}
			}
		});
	}

	/**
	 * Returns false before init instead of asking PlatformAlarmManager.
	 */
	public static boolean checkNotifySetting(){
		if( sContext != null ){
			return PlatformAlarmManager.IsOpenNotify(sContext);
		}
		return false;
	}
	
	public static void openNotifySetting() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if( sContext != null ){
					// Opens this app's system details page through a package: Uri. Notification
					// switches are reached from that page.
					Uri packageURI = Uri.parse("package:"+sContext.getPackageName());  
			    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);  
			    sContext.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Builds a mailto SENDTO intent. The subject is the app label followed by the issue type. The
	 * body holds a short template (a longer one for "Lost Account") plus a diagnostic block of
	 * time, versions, player, server, IP, memory, device and screen details. All of this runs on
	 * the UI thread, and any throw is swallowed, so on failure no mail app opens.
	 */
	public static void sendMailReportIssue(String issueType, final String clientVersion, final String player, final String serverId, final String playerName) {
        final String supportEmail = "support@studio.example";
		final String title = issueType;
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
                try {
                    String applicationName = getApplicationName();
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + supportEmail));
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            applicationName + " " + title);

                    String _body;

                    if (title.equals("Lost Account")) {
                        _body = "Please Give us the following information about your lost account.";
                        _body += "\nExact name of account:";
                        _body += "\nGame level:";
                        _body += "\nName of guild(if any):";
                        _body += "\n\n\n\n";
                    } else {
                        _body = "\n\n\n\n";
                    }

                    Context context = Platform.sContext.getApplicationContext();
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    int appVerCode = info.versionCode;
                    String appVerName = info.versionName;

                    String appName = applicationName;
                    // The isAppForAmazon flag adds a marker to the game name in the mail body
                    // only, not to the subject.
                    if (isAmazonApp()) {
                        appName = applicationName + " (Amazon)";
                    }
                    _body += "\n---------DO NOT DELETE---------";
                    _body += "\nUTC Time: " + new Date().toGMTString();
                    _body += "\nGame: " + appName;
                    _body += "\nVersion: " + clientVersion;
                    _body += "\nApp Version: " + appVerName + " (" + appVerCode + ")";
                    _body += "\nPlayerID: " + player;
                    _body += "\nServerID: " + serverId;
                    _body += "\nPlayerName: " + playerName;

                    String strNetType = getNetworkType();
                    String strIP;
                    if ("WIFI".equals(strNetType)) {
                        strIP = getHostIP();
                    } else {
                        strIP = getHostIP();
                    }
                    _body += "\nIP: " + strIP + " (" + strNetType + ")";

                    // The memory line is skipped only when getSystemMemInfo could format nothing
                    // at all.
                    String strMemInfo = getSystemMemInfo();
                    if (!strMemInfo.equals("")) {
                        _body += "\nMem: " + strMemInfo;
                    }
                    _body += "\nCategory: " + title;
                    _body += "\nDevice Type: " + android.os.Build.MODEL + " - " + android.os.Build.DEVICE + " - " + android.os.Build.MANUFACTURER;
                    _body += "\nOS Version: " + android.os.Build.DISPLAY + " SDK " + android.os.Build.VERSION.SDK_INT;
                    DisplayMetrics dm = new DisplayMetrics();
                    // Needs activity() for the window manager. Before init this throws, and the
                    // surrounding catch then drops the whole mail.
                    activity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    int height = dm.heightPixels;
                    float density = dm.density;
                    _body += "\nResolution: " + width + "x" + height + ", DPI: " + dm.densityDpi + ", Density: " + String.format("%.2f", density);
                    _body += "\n-------------------------------";
                    intent.putExtra(Intent.EXTRA_TEXT, _body);
                    sContext.startActivity(intent);
                } catch (Throwable t) {
                }
            }
        });
	}
	
	public static void doLogin(String xLoginURl,String xSuccessURl,String xFailURl,String linkedGooglePlayId,String assetsVersion){
        // The assets version is stored before login starts, so clientVersion() already reports it
        // while the login flow runs.
        _clientVersion = assetsVersion;
        LoginJNI.onDologin(xLoginURl,xSuccessURl,xFailURl,linkedGooglePlayId);
	}
	
	public static void notifyLoginResult(){
		Log.d(TAG,"KernelEvent: notifyLoginResult: " + LoginDataStorage.loginResponse);
        try {
            // The push token upload is wrapped on its own, so a failure there still lets the login
            // result reach Unity below.
            PlatformFirebaseMessagingService.SendPushToken2Server();
        }catch(Throwable t){
            t.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("KernelEvent", "notifyLoginResult", LoginDataStorage.loginResponse);
        // ISSERVERDOWN keeps its reply in loginResponse too, so only the state tells a success.
        if (LoginDataStorage.loginState == LoginDataStorage.LOGIN_STATE_SUCCESS) {
            LogPixel("JavaWebLoginSuccess", "DeviceLogin", LoginDataStorage.userId, "Java");
        }
	}

    public static void notifyGooglePlayLoginResult(String detailResponse){
        Log.e(TAG,"KernelEvent: notifyGooglePlayLoginResult: " + detailResponse);
        UnityPlayer.UnitySendMessage("KernelEvent", "notifyGooglePlayLoginResult", detailResponse);
    }

    public static void notifyRestartGame(){
		Log.e(TAG,"KernelEvent: notifyRestartGame ");
		UnityPlayer.UnitySendMessage("KernelEvent", "notifyRestartGame", "");
        LogPixel("JavaRestartGame");
	}

    public static void setUcoolInfo(final String pThirdId, final String pToken){
        Log.i(TAG, "set third-party info" + pThirdId);
        LoginDataStorage.thridPartId = pThirdId;
        LoginDataStorage.thridPartToken = pToken;
    }

    public static void loginGooglePlay(){
        Log.i(TAG, "login google play");
        // Runs on Unity's current activity rather than through applicationHandler, so it works
        // even when init has not bound the handler.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            ThirdPartManager.getInstance().login(ThirdPartManager.ThirdPart.GooglePlay);
        });
    }

    /**
     * The payload is the Google Play id and the token joined by "|", for example "id123|tok".
     */
    public static void onGooglePlayLogin(String token){
        UnityPlayer.UnitySendMessage("KernelEvent", "OnGooglePlayLogin", LoginDataStorage.googlePlayID + "|" + token);
        Log.i(TAG, "KernelEvent: OnGooglePlayLogin " + LoginDataStorage.googlePlayID);
    }

	public static void notifyPayResult(String notifyStr){
		Log.d(TAG,"[notifyPayResult] notifyStr : " + notifyStr);
        UnityPlayer.UnitySendMessage("KernelEvent", "notifyPayResult", notifyStr);
        LogPixel("JavaPayFinished");
	}

    public static void notifyUnity3dLogs(String log){
        Log.d(TAG, "[notifyUnity3dLogs] notifyStr : " + log);
    }

	/**
	 * Applies sticky immersive full screen on API 19 (KITKAT) and above; older versions are left
	 * unchanged. Any throw, including one from touching the view off the UI thread, is only
	 * printed.
	 */
	public static void fullScreen() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View decorView = activity().getWindow().getDecorView();
				int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			            | View.SYSTEM_UI_FLAG_FULLSCREEN
			            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				decorView.setSystemUiVisibility(uiOptions);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void showConfirmDialog(final String pTitle, final String pMessage, final String pButtonText,
			final DialogInterface.OnClickListener callback)
	{
		sU3DBridgeListener.showConfirmDialog(pTitle, pMessage, pButtonText, callback);
	}

	/**
	 * Opens the named preference file in private mode. It throws before init, because sContext is
	 * then null.
	 */
	public static SharedPreferences getSharedPreferences( String spName ) {
		return ((UnityActivity) sContext).getSharedPreferences(spName, Context.MODE_PRIVATE);
	}

	public static String getAndroidPackageName()
	{
		return sPackageName;
	}

	public static Handler handler()
	{
		return applicationHandler;
	}

	static String getSystemAndroidId(){
		android.content.ContentResolver cr = ((UnityActivity)sContext).getContentResolver();
		return android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * Asks only for POST_NOTIFICATIONS and returns true whatever GetPermissionByParam decides.
	 */
	public static Boolean GetAllPermission() {
		Log.d(TAG,"Start GetAllPermission");
		GetPermissionByParam(Manifest.permission.POST_NOTIFICATIONS);
		return true;
	}

	/**
	 * Below API 33 (TIRAMISU) the permission is treated as granted: it reports "<permission>:OK"
	 * to Unity and returns true. On 33 and above, a granted permission does the same. A missing
	 * one returns false and sends nothing. The system prompt is shown only when no rationale is
	 * due; when a rationale is due, no request is made.
	 */
	public static Boolean GetPermissionByParam(String needPermission) {
		Log.d(TAG,"Start GetPermissionByParam:" + needPermission);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			UnityActivity activity = Platform.activity();
			if (activity == null) {
				Log.e(TAG,"GetPermissionByParam get null activity!");
				return false;
			}
			if (ActivityCompat.checkSelfPermission(activity, needPermission) != PackageManager.PERMISSION_GRANTED) {
				boolean shouldProvideRationale =
						ActivityCompat.shouldShowRequestPermissionRationale(activity, needPermission);
				if (!shouldProvideRationale) {
					Log.d(TAG,"GetPermissionByParam start request : " + needPermission);
					ActivityCompat.requestPermissions(activity,
							new String[]{needPermission},
							MY_PERMISSIONS_REQUEST_OTHER);
				}
				return false;
			}
		}
		Log.d(TAG,"Get Permission OK : " + needPermission);
		UnityPlayer.UnitySendMessage("KernelEvent", "onCheckPermissionBack", needPermission + ":OK");
		return true;
	}

	/**
	 * The positive button, labelled "OK", only dismisses the dialog. The negative button carries
	 * _okText and opens the app settings page. The dialog cannot be cancelled, and the permission
	 * argument is only logged.
	 */
	public static void popupPermissionMessage(final String _msg, final String _okText, String _needPermission) {
		Log.d(TAG,"popupPermissionMessage:" + _needPermission);
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity())
						.setTitle("")
						.setMessage(_msg)
						.setCancelable(false)
						.setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.cancel())
						.setNegativeButton(_okText, (dialogInterface, i) -> openNotifySetting()).show();
			}
		});
		return;
	}

	public static void onCheckNotification(String result){
		Log.d(TAG,"onCheckNotification, result = " + result);
		UnityPlayer.UnitySendMessage("KernelEvent", "OnCheckNotification", result);
	}

	/**
	 * A blocking lookup through Play services, run from GpsAdidTask's background thread because
	 * the library refuses the main thread. If it fails or returns null info, gpsAdId keeps its
	 * previous value.
	 */
	private static void getAdIdByAdvertisingIdClient()
	{
		try{
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo((UnityActivity)sContext);
			if(adInfo != null){
				gpsAdId = adInfo.getId();
				Log.d(TAG,"Platform.gpsAdId set to " + gpsAdId);
			}
		}
		catch (Throwable t){
			Log.d(TAG,"Platform.getAdIdByAdvertisingIdClient() crashed ");
			t.printStackTrace();
		}
	}

	/**
	 * First tries the Adjust test client up to three times, with timeouts of 3,000, 6,000 and
	 * 9,000 ms. If that yields no id, it tries the default path up to three times, each with an
	 * 11,000 ms wait and a 1,000 ms read. A null result becomes "". Because gpsAdId is written
	 * only at the end, the whole chain can easily outlast the 5-second wait in getGpsAdId.
	 */
	private static void getAdIdByAdjust()
	{
		int maxTry = 3;

		// try to get advertising info by testclient
		String testClientAdvertisingId = null;
		for (int i = 1; i <= maxTry; ++i) {
			try {
				long timeout = 3000 * i;
				testClientAdvertisingId = GooglePlayServicesClient.getGooglePlayServicesInfo(sContext, timeout).getGpsAdid();
				if (testClientAdvertisingId != null) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// try to get playServiceAdvertisingId by default way
		if (testClientAdvertisingId == null) {
			for (int i = 1; i <= maxTry; ++i) {
				long waitMillis = 11000;
				Object googlePlayServicesAdvertisingInfo = Util.getAdvertisingInfoObject(sContext, waitMillis);
				if (googlePlayServicesAdvertisingInfo != null) {
					long getTimeout = 1000;
					String advertisingId = Util.getPlayAdId(sContext, googlePlayServicesAdvertisingInfo, getTimeout);
					if (advertisingId != null) {
						testClientAdvertisingId = advertisingId;
						break;
					}
				}
			}
		}

        if (testClientAdvertisingId == null) {
			testClientAdvertisingId = "" ;
		}

		Log.d(TAG,"Platform.getAdIdByAdjust gpsAdId set to " + testClientAdvertisingId);
		gpsAdId = testClientAdvertisingId;
	}

	/**ad_id work*/
	private static void getGpsAdId() {
		new Thread(new Runnable() {
	    	@Override
	    	public void run() {
				GpsAdidTask task = new GpsAdidTask();
	    		try{
	    			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(5L, TimeUnit.SECONDS);
	    		}catch(Throwable t ){
	    			if(!task.isCancelled()){
						task.cancel(true);
					}
	    			t.printStackTrace();
	    			Log.d(TAG,"Platform.gpsAdId timeout");
	    			Platform.onFinishGetGpsAdId();
	    		}
	    	}
	  	}).start();
	}

	private static void onFinishGetGpsAdId() {
		Log.d(TAG,"onFinishGetGpsAdId() progress");
		preProcessAdId();
	}

	/**
	 * Lets the game stop waiting for the ad id. Whichever of this, the timeout path or
	 * onPostExecute comes first does the work; the others only log.
	 */
	public static void UnityFinishWaitGpsAdId() {
		Log.d(TAG,"UnityFinishWaitGpsAdId() progress");
		preProcessAdId();
	}

	/**
	 * Synchronized and guarded by the flag, so the body runs once per process even when the three
	 * callers race. It settles the stored ids using the current gpsAdId, then sends one pixel per
	 * cached name. A later gpsAdId does not re-run it.
	 */
	public static synchronized void preProcessAdId(){
		if(getGpsAdIdFinished){
			Log.d(TAG,"already preprocessed!");
			return;
		}
		getGpsAdIdFinished = true;
		Log.d(TAG,"preProcessAdId() Get all need");
		getAndroidId();
		for( Map.Entry<String, String> entry : arrCachedPixel.entrySet() ) {
			Log.d(TAG,"preProcessAdId(), log pixel:" + entry.getKey());
			LogPixel(entry.getKey());
		}
	}

	////////////////////login info//////
	////////////IMEI is taken from gpsAdId
	static String getAndroidId(){
		// Stored values in the "uuid" preference file take precedence over fresh ones. The Android
		// id falls back to Settings.Secure. The IMEI slot falls back to gpsAdId. Any non-empty
		// value is copied into LoginDataStorage and written back. An empty gpsAdId therefore
		// leaves the IMEI slot unsaved, to be retried on the next call. A saved one is kept even
		// if the ad id later changes.
		if(!getGpsAdIdFinished){
			Log.d(TAG,"getAndroidId before get GpsAdId");
		}
		else{
			Log.d(TAG,"getAndroidId after get GpsAdId");
		}

		UnityActivity ua = (UnityActivity)sContext;

		String sDebugLog = "";

		SharedPreferences sharedPreferences = Platform.getSharedPreferences("uuid");

		String androidID = sharedPreferences.getString("androidid", "");
		sDebugLog += "AIDPrefer:" + androidID + ";";
		if( androidID.length() == 0 )
		{
			androidID = android.provider.Settings.Secure.getString(ua.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			sDebugLog += "AIDSystem:" + androidID + ";";
		}

		if (androidID != null && androidID.length() > 0) {
			LoginDataStorage.androidID = androidID;
			// save androidid
			SharedPreferences.Editor editor = getSharedPreferences("uuid").edit();
			editor.putString("androidid", androidID);
			// commit() writes synchronously, so the value is on disk before later reads in this
			// method and in getPixelUUID.
			editor.commit();
			sDebugLog += "AIDSave:" + androidID + ";";
		}

		//get IMEI
		String imei = sharedPreferences.getString("imei", "");
		sDebugLog += "IMEIPrefer:" + imei + ";";
		if( imei.length() == 0 )
		{
			imei = gpsAdId;
			sDebugLog += "IMEI(GpsAdId): " + imei + ";";
		}

		if (imei != null && imei.length() > 0) {
			LoginDataStorage.imei = imei;
			SharedPreferences.Editor editor = getSharedPreferences("uuid").edit();
			editor.putString("imei", imei);
			editor.commit();
			sDebugLog += "IMEISave:" + imei + ";";
		}

		// The trace of which source supplied each id is kept on Login.debugLoginStr.
		Login.debugLoginStr = sDebugLog ;
		Log.d(TAG,"getAndroidId:" + sDebugLog);
		Log.d(TAG,"LoginDataStorage.imei: " + LoginDataStorage.imei);
		Log.d(TAG, "LoginDataStorage.androidID: " + LoginDataStorage.androidID);
		return imei;
	}

	/**
	 * Returns the package label, or "(unknown)" when the package manager cannot find this app.
	 */
	public static final String getApplicationName() {
	    Context context = getContext();
	    PackageManager manager = context.getPackageManager();
	    ApplicationInfo appInfo = null;
	    try {
	        appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
	    } catch (final PackageManager.NameNotFoundException e) {
	    }
	    return (String) (appInfo != null ? manager.getApplicationLabel(appInfo) : "(unknown)");
	}
	
	/**
	 * The first argument is parsed as JSON carrying alertTitle, pushNotifyTitle and
	 * pushNotifyText. Both "%@" and "@%" are replaced by the app label, so "Love %@?" becomes
	 * "Love <label>?". If the parse fails, those three fields keep their old values while the
	 * other four are still set. A null alertMessage throws to the caller.
	 */
	public static void setAppiraterString(String alertTitle,String alertMessage,String alertCancelTitle,String alertRateTitle,String alertRateLaterTitle){
		try {
			Log.d(TAG, "java setAppiraterString alertTitle:" + alertTitle);
			JSONObject obj = new JSONObject(alertTitle);
			String _alertTitle = obj.optString("alertTitle");
			pushNotifyTitle = obj.optString("pushNotifyTitle");
			pushNotifyText = obj.optString("pushNotifyText");
			appRateAlertTitle = _alertTitle.replace("%@",getApplicationName()).replace("@%",getApplicationName());

		}catch (Throwable t) {
			t.printStackTrace();
		}
		appRateAlertMessage = alertMessage.replace("%@",getApplicationName()).replace("@%",getApplicationName());
		appRateAlertCancelTitle = alertCancelTitle;
		appRateAlertRateTitle = alertRateTitle;
		appRateAlertRateLaterTitle = alertRateLaterTitle;
	}
	
	/*
	 * this function will pop a restart message to user.
	 */
	public static boolean isPopRestartGame = false;
	/**
	 * Sets isPopRestartGame before posting the dialog, which stops
	 * CppAddNotificationForUpdateFinish from posting its notification from then on. The dialog
	 * cannot be cancelled and the listener consumes the search key, so only the button closes it,
	 * and the button restarts the game.
	 */
	public static void popupRestartGameMessage(final String msg, final String okText) {
		isPopRestartGame = true;
		Log.d(TAG,"java popupRestartGameMessage msg:" + msg + ", okText" + okText);
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity())
				.setTitle("")
				.setMessage(msg)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
			        @Override
			        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			                return true;
			            } else {
			                return false;
			            }
			        }
			    })
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
						Log.d(TAG,"kill self() ");
						restartGame();
		            }
		        })
		        .show();
			}
		});
		return;
	}
	
	/**
	 * Schedules MainUnityActivity through an RTC alarm one second ahead, then kills this process.
	 * The restart depends on the system-held alarm firing after the process is gone. RTC does not
	 * wake a sleeping device, so the launch can wait until the device wakes.
	 */
	public static void restartGame(){
		Log.d(TAG,"restartGame after 1s.");

		Intent _intent = new Intent(sContext.getApplicationContext(),MainUnityActivity.class);
		_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent restartIntent = PendingIntent.
				getActivity(sContext.getApplicationContext(), 0, _intent,
						PendingIntent.FLAG_IMMUTABLE);

		AlarmManager mgr = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);

		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

		Log.d(TAG,"kill self() ");
		android.os.Process.killProcess(android.os.Process.myPid() );
	}
	
	/**
	 * Opens the URL with ACTION_VIEW on the UI thread. A malformed URL or a missing handler is
	 * only printed.
	 */
	public static void doOpenURL(final String furl) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
			try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(furl));
			    sContext.startActivity(intent);
			}
			catch( Throwable t )
			{
			    t.printStackTrace();
			}
			}
		});
	}
	
	//get external ip
	private static String getExternalIP(){
		// Fetches the public address as text and strips newlines. A reply of 20 characters or more
		// is treated as unusable and yields "", as does any error.
		String ret = "";
		try {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpget = new HttpGet("http://ifcfg.me/ip");
		    HttpResponse response = httpclient.execute(httpget);
		    HttpEntity entity = response.getEntity();    
		    if (entity != null) {
		        ret = EntityUtils.toString(entity);
		        ret = ret.replace("\n","");
		        if(ret.length() >= 20){
		        	ret = "";
				}
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	//get host's ip
	private static String getHostIP(){
		// Walks every interface and address. The last non-loopback IPv4 address found wins, and ""
		// is returned when there is none.
		String hostIP="";
    	   try {
    	       Enumeration<NetworkInterface> nis=NetworkInterface.getNetworkInterfaces();
    	       InetAddress ia;
    	    while (nis.hasMoreElements()) {
    	        NetworkInterface ni= nis.nextElement();
    	        Enumeration<InetAddress> ias = ni.getInetAddresses() ;
    	        while (ias.hasMoreElements()) {
    	             ia=ias.nextElement();
    	            if (!ia.isLoopbackAddress() && (InetAddressUtils.isIPv4Address(ia.getHostAddress()))){
                        if ((!ia.getHostAddress().equals("null")) && (ia.getHostAddress() != null)) {
                            hostIP = ia.getHostAddress().trim();
                        }
    	            }
    	        }
    	    }
    	    } catch (SocketException e) {
                Log.e(TAG, "WifiPreference IpAddress: " + e.toString());
    	   }
    	    Log.e(TAG, "--IP: "+hostIP);
         return hostIP;

	}
	
	/**
	 * The result is "WIFI" for Wi-Fi, "3G-" plus the type name for mobile (for example
	 * "3G-MOBILE"), "Unknown-" plus the type name for other types, and "NONE" when no network info
	 * is held.
	 */
	public static String getNetworkType(){
	    String netType;
	    if( mActiveNetInfo != null )
	    {
	        if( mActiveNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
				netType = "WIFI";
				else if(mActiveNetInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				netType = "3G-" + mActiveNetInfo.getTypeName();
				}
	        else
				netType = "Unknown-" + mActiveNetInfo.getTypeName();
	    }
	    else
	        netType = "NONE";
		Log.d("cw_platformsdk", "Network Type: " + netType);
		return netType;
	}

	/**
	 * Resolution order is the in-memory value, then the "pixel_uuid" preference, then a derived
	 * value. The derived UUID puts androidID.hashCode(), sign-extended, in the high half and
	 * gpsAdId.hashCode() in the top 32 bits of the low half. It is printed as 32 lowercase hex
	 * digits. Both hashes 1 give "00000000000000010000000100000000". The result is saved, so it
	 * never changes once written.
	 */
	public static String getPixelUUID(){
	    if(LoginDataStorage.pixelUUID == null || LoginDataStorage.pixelUUID.equals("")) {
            String uuid_pixel = getSharedPreferences("uuid").getString("pixel_uuid", "");
            if (uuid_pixel.equals("")){
                // The first pixels go out before the ad-id lookup ends, when the Android id is not
                // read yet: read it here, or the id kept for good is made of two empty ids.
                if (LoginDataStorage.androidID.equals("")) {
                    getAndroidId();
                }
                // The ad id's hash is shifted left 32 bits so it fills the upper word of the low
                // 64 bits, leaving the lower word zero.
                UUID u = new UUID(LoginDataStorage.androidID.hashCode(), ((long) gpsAdId.hashCode() << 32));
                uuid_pixel = u.toString().toLowerCase().replace("-", "");
                Log.i(TAG, String.format("[pixelUUID] calc uuid, androidID: %s, imei: %s ==> %s", LoginDataStorage.androidID, gpsAdId, uuid_pixel));
            }
            LoginDataStorage.pixelUUID = uuid_pixel;
            SharedPreferences.Editor editor = getSharedPreferences("uuid").edit();
            editor.putString("pixel_uuid", uuid_pixel);
            editor.commit();
        }
        return LoginDataStorage.pixelUUID;
    }

	/**
	 * Returns "&key=value" pairs that already start with "&". Values are appended without URL
	 * encoding. Each call reads the package info again and sends a "getAppParam" pixel.
	 */
	public static String getAppParam(){
		String appParam = "";
		if( is50mClient )
			appParam += "&is50mClient=1";
		else
			appParam += "&is50mClient=0";

		if( isAmazonApp() )
			appParam += "&isAmazonApp=1";
		else
			appParam += "&isAmazonApp=0";
        if( isHD )
            appParam += "&isHD=1";
        else
            appParam += "&isHD=0";
		
		int _obbVersion = 0;
		String _appVersion = "";
		try{
            Context context = sContext.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            _obbVersion = packageInfo.versionCode;
            _appVersion = packageInfo.versionName;
        }
        catch( Throwable t )
        {
            t.printStackTrace();
        }
        String _channel = getContext().getString(R.string.flag);
		appParam += "&obbVersion=" + _obbVersion;
		appParam += "&appVersion=" + _appVersion;
		appParam += "&PixelUUID=" + getPixelUUID();
		appParam += "&Channel=" + _channel;
		appParam += "&gps_adid=" + gpsAdId;
		appParam += "&android_id=" + LoginDataStorage.androidID;

		try {
		// If no adid is cached yet, the current Adjust attribution is pulled. When it has no adid,
		// needTrackAdjust is set so that the later attribution callback posts it. Any throw here
		// only drops the Adjust fields from the result.
		if(AdjustAdid.equals("")){
            AdjustAttribution attr = Adjust.getAttribution();
            if(attr != null && !attr.adid.equals("")){
                AdjustParseAttribution(attr);
            }
            else {
                needTrackAdjust = true;
            }
        }
        if( !AdjustAdid.equals("") ) {
            appParam += "&adjustADID=" + AdjustAdid;
            appParam += "&adjustTrackerToken=" + AdjustTrackerToken;
            appParam += "&adjustTrackerName=" + AdjustTrackerName;
            appParam += "&adjustLabel=" + AdjustLabel;
        }
        }catch (Throwable t){
            t.printStackTrace();
        }

        appParam += "&deviceBrand=" + android.os.Build.BRAND;
        appParam += "&deviceModel=" + android.os.Build.MODEL;
        appParam += "&osVer=" + android.os.Build.VERSION.RELEASE;
        appParam += "&mcc=" + mcc;
        appParam += "&mnc=" + mnc;
        appParam += "&macAddress=" + macAddress;
        appParam += "&cpuAbi=" + cpuType;
        appParam += "&localeCountry=" + localeCountry;
        appParam += "&localeLanguage=" + localeLanguage;
        appParam += "&displayWidth=" + displayWidth;
        appParam += "&displayHeight=" + displayHeight;

		// This log is written before the device id and password are appended, so neither of them
		// appears in it.
		Log.d(TAG,"Platform.getAppParam return: " + appParam);
		appParam += "&deviceId=" + LoginDataStorage.getDeviceId();
		//password
		appParam += "&password=" + UUID.nameUUIDFromBytes(("Android-" + LoginDataStorage.androidID).getBytes()).toString();

		LogPixel("getAppParam");
		return appParam;
	}
	
	public static String getFBDeferredData() {
		return FBDeferredData;
	}

	/**
	 * Uses the Adjust helper first. If it returns null, empty or the fixed value checked here, the
	 * method reads wlan0's hardware address instead and formats it as uppercase colon-separated
	 * hex: bytes 0x0A and 0x1B give "0A:1B". It returns "" when there is no wlan0, no hardware
	 * address or an error.
	 */
	public static String getMacAddress(Context context) {
        try {
	    String macAddress1 = Util.getMacAddress(context);
	    if (macAddress1 == null || macAddress1.isEmpty() || macAddress1.equals("02:00:00:00:00:00")) {
                List<NetworkInterface> interfaces = Collections
                        .list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) return "";

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac)
                        buf.append(String.format("%02X:", aMac));
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    return buf.toString();
                }
            } else {
	        return macAddress1;
            }
        } catch (ExceptionInInitializerError ex) {
	    ex.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    public static long getAvailableMem(){
        ActivityManager am = (ActivityManager)sContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // This is the system's available memory in bytes, not the app's own use.
        return mi.availMem;
    }

    /**
     * Parses the first line of /proc/meminfo, takes its second whitespace-separated token as
     * kilobytes and multiplies by 1024. For example, "MemTotal: 4000000 kB" gives 4,096,000,000.
     * Any failure returns 0.
     */
    public static long getTotalMem(){
        long totalMem = 0;
        try{
            FileReader frMem = new FileReader("/proc/meminfo");
            BufferedReader brMem = new BufferedReader(frMem,8192);
            String line = brMem.readLine();
            String[] items = line.split("\\s+");
            int total = 0;
            if(items.length > 1){
                total = Integer.parseInt(items[1]);
            }
            totalMem = total * 1024L;
            brMem.close();
            frMem.close();
        }
        catch( Throwable t )
        {
            t.printStackTrace();
        }
        return totalMem;
    }

    public static void GCCollect(){
		System.gc();
    }

    /**
     * Kills the background processes of every package in any running process whose importance
     * number is above IMPORTANCE_VISIBLE, which means less important than visible. The list can
     * include this app's own processes.
     */
    public static void ClearHidenProcess(){
        ActivityManager activityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
        if(appProcessList != null){
            for(int j=0;j<appProcessList.size();++j){
                ActivityManager.RunningAppProcessInfo appProcess = appProcessList.get(j);
                if (appProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ) {
                    String[] pkgList = appProcess.pkgList;
                    for (int i = 0; i < pkgList.length; i++) {
                        activityManager.killBackgroundProcesses(pkgList[i]);
                    }
                }
            }
        }
    }

    /**
     * Produces "available/total", each formatted for display, for example "1.5 GB/3.7 GB". If the
     * first step throws, "" is returned. If only the second throws, the available part is returned
     * alone.
     */
    private static String getSystemMemInfo(){
        String meminfo = "";
        try{
            long availableMem = getAvailableMem();
            meminfo = Formatter.formatFileSize(sContext, availableMem);
            long totalMem = getTotalMem();
            meminfo += "/" + Formatter.formatFileSize(sContext, totalMem);
        }

        catch( Throwable t ) {
            t.printStackTrace();
        }
        return meminfo;
    }

    /**
     * Returns available blocks times block size in MiB, truncated by integer division. For
     * example, 1,000 blocks of 4,096 bytes give 4,096,000 bytes, which becomes 3. The product is
     * computed as a long.
     */
    public static long getSystemFreeSpace(String pPath )
    {
        long space = 0;
        StatFs statfs = new StatFs( pPath );

        long block = statfs.getBlockSize();
        space = statfs.getAvailableBlocks() * block;

        return space / 1024 / 1024;
    }

	private static BatteryReceiver batteryReceiver = null;
    /**
     * Default value until the registered BatteryReceiver changes it.
     */
    public static int batteryLevel = 50;
    public static int getBatteryLevel() {return batteryLevel;}

    /**
     * Finds the first process named after this package. Only exactly IMPORTANCE_BACKGROUND counts
     * as background; any other importance, or not finding the process, returns false.
     */
    public static boolean isBackground(){
        ActivityManager activityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(sContext.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public static Boolean loginCalled = false;
    public static String CppAddNotificationForUpdateFinish()
    {
		// Missing texts get English defaults. These are written into the shared fields, so they
		// persist for later calls.
		if( pushNotifyTitle == null || pushNotifyTitle.isEmpty() )
			pushNotifyTitle = getApplicationName() + " update completed.";
		if( pushNotifyText == null || pushNotifyText.isEmpty() )
			pushNotifyText = "Tap to play the updated version.";
		
		// Posts a one-shot notification (repeat interval "0") one second ahead under the fixed id
		// "2090", so a repeat post uses the same id. It posts when the window has no focus or the
		// app is in the background, and never once the restart dialog has been shown.
		if( !hasFocus && !isPopRestartGame ){
			Platform.addLocalNotification(pushNotifyTitle,pushNotifyText,"2090",""+(System.currentTimeMillis() + 1000),"0");//notify after 1 second
		}
		else  if( isBackground() && !isPopRestartGame )
		{
			Platform.addLocalNotification(pushNotifyTitle,pushNotifyText,"2090",""+(System.currentTimeMillis() + 1000),"0");//notify after 1 second
		}
		else
		{
            Log.d(TAG,"======================notify c++ push, is not on background, hasFocus: "+ hasFocus +", isPopRestartGame: "+ isPopRestartGame);
		}
		
		return "";
    }
    
    public static String Pixel_onCreate = "onCreate";
    public static String Pixel_onPause = "onPause";
    public static String Pixel_onResume = "onResume";
    public static String Pixel_onDestroy = "onDestroy";
    public static String Pixel_onStop = "onStop";
    public static String Pixel_onStart = "onStart";
    public static String Pixel_onWindowFocusChanged = "onWindowFocusChanged";
    public static String Pixel_onFCMLaunch = "NotificationOpened";
    public static String Pixel_SwitchAccount = "SwitchAccount";
    public static String Pixel_onLoadSo = "onLoadSo";
    public static String Pixel_StartInstallApk = "StartInstallApk";
    
    
	/**
	 * Runs both ad-id lookups on the thread pool and tells Unity the result from that background
	 * thread. onPostExecute then runs on the main thread to settle the ids, but only if getGpsAdId
	 * did not cancel the task first.
	 */
	static class GpsAdidTask extends AsyncTask<Void, Void, String> {

	      @Override
	      protected String doInBackground(Void... voids) {
	    	// ad_id
			  Platform.getAdIdByAdjust();

			  // The Play-services client is tried only when the Adjust route produced nothing.
			  if( gpsAdId == null || gpsAdId.equals("") )
				  getAdIdByAdvertisingIdClient();

			  Platform.NotifyUnityGPSAdidInfo();

		  	  //finish
			  return "";
		  }

		  @Override
		  protected void onPostExecute(String value) {
			  Platform.onFinishGetGpsAdId();
	      }
	    }

	/**
	 * Every call starts a fresh NetTask with the raw arguments. The first argument is the pixel
	 * name, for example "JavaRestartGame".
	 */
	public static void LogPixel(String ...args){
        Log.d(TAG,"LogPixel params:" + Arrays.toString(args));
		new NetTask().execute(args);
	}

	/**
	 * Starts the photo chain. An argument of 1 opens the camera, which writes straight into the
	 * shared output file. Any other value opens the gallery picker. Both paths first recreate the
	 * empty output file, and the chosen image then goes through the crop step in
	 * onPhotoActivityResult.
	 */
	public static void TakePhoto(int albumOrCamera) {
		Log.d(TAG,"TakePhoto:" + albumOrCamera);
		if(albumOrCamera == 1) {
			ResetCustomAvatarUrl();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, customAvatarUri);//output
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity().startActivityForResult(intent, openCamera);
		}
		else {
			ResetCustomAvatarUrl();
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			activity().startActivityForResult(intent, openAlbum);
		}
	}

	/**
	 * Uses the external cache when storage reports MEDIA_MOUNTED, and the internal cache
	 * otherwise. The folder is created if needed, and the returned path ends with "/".
	 */
	public static String getVoiceCachePath() {
		String state = Environment.getExternalStorageState();
		File file = null;
		if(state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			file = activity().getExternalCacheDir();
		}
		else {
			file = activity().getCacheDir();
		}
		if(file.exists() == false) {
			file.mkdirs();
		}
		return file.getAbsolutePath()+ "/";
	}

	public static String getImageCachePath() {
		File file ;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = new File(activity().getExternalCacheDir(), "image");
		} else {
			file = new File(activity().getCacheDir(), "image");
		}

		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath()+ "/";
	}
	
	/**
	 * Recreates output_image.jpg as an empty file in the image cache. On API 24 (N) and above, its
	 * Uri comes from the app's FileProvider. If getting the Uri throws, customAvatarUri keeps the
	 * value from the previous call.
	 */
	private static void ResetCustomAvatarUrl() {
		String path = getImageCachePath();
		File file = new File(path,"output_image.jpg");
		customAvatarPath = file.getAbsolutePath();
		Log.d(TAG,"ResetCustomAvatarUrl Path:" + customAvatarPath);
		
		//Delete Files
		try {
			if (file.exists()) { file.delete(); }
			file.createNewFile();
		} catch (IOException e) {
			Log.e(TAG,"ResetCustomAvatarUrl File Error:" + e.toString());
		}
		
		//if high sdk api version
		try{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){  
				customAvatarUri = FileProvider.getUriForFile(activity(), packageName + ".fileprovider", file);  
			}
			else
			{  
				customAvatarUri = Uri.fromFile(file); 	
			}
		}catch(Exception e)
		{
			Log.e(TAG,"ResetCustomAvatarUrl Open Uri Error:" + e.toString());	
		}
		Log.d(TAG,"ResetCustomAvatarUrl Result:" + customAvatarUri.toString());
	}
	
	/**
	 * Asks any installed crop handler for a 1:1 crop scaled to 256x256, written into
	 * customAvatarUri rather than returned as data. If no handler resolves, it returns without
	 * telling Unity anything. Each handler is granted read and write access, because it must write
	 * into the provider-owned Uri.
	 */
	private static void CropAvatarImage(Uri uri) {
		Log.d(TAG,"CropAvatarImage:" + uri);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); //1;1
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 256); //256
		intent.putExtra("outputY", 256);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, customAvatarUri);
		intent.putExtra("data", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", false);
		List<ResolveInfo> resInfoList = activity().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		if (resInfoList.size() == 0) {
			Log.d(TAG,"CropAvatarImage no package res_info");
			return;
		}

		// grant uri access to every crop handler
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			activity().grantUriPermission(packageName,customAvatarUri,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		activity().startActivityForResult(intent, openSize);
	}
	
	/**
	 * The success chain is openCamera or openAlbum, then crop, then openSize. The last step
	 * reports "0--" plus the file path to Unity. A non-OK result or a throw reports a message
	 * starting with "1--". Codes outside the three are ignored so that other activity results pass
	 * through untouched.
	 */
	public static void onPhotoActivityResult(int request,int ret,Intent intent)
	{
		Log.d(TAG,"onPhotoActivityResult:" + request + " ret:" + ret);
		if( request != openCamera && request != openAlbum && request != openSize ){
			Log.e(TAG,"unused PhotoActivityResult:" + request);
			return;
		}
		if( ret != Activity.RESULT_OK ){
			Log.e(TAG,"onPhotoActivityResult Response not OK!");
			UnityPlayer.UnitySendMessage("KernelEvent", "notifyPhotoUri", "1--ErrorActivityResult:" + ret);
			return;
		}
		
		try{
			switch(request) {
				case openCamera: 
				{
					CropAvatarImage(customAvatarUri);
				}
				break;
				case openAlbum:
				{
					// The gallery returns its own content Uri. The crop reads from it and still
					// writes into customAvatarUri.
					CropAvatarImage(intent.getData());
				}
				break;
				case openSize:
				{
					Log.d(TAG,"onPhotoActivityResult All Done:" + customAvatarUri.toString());
					UnityPlayer.UnitySendMessage("KernelEvent", "notifyPhotoUri", "0--" + customAvatarPath);
				}
				break;
				default: 
					break;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"onPhotoActivityResult Has Crash:" + e.toString());
			UnityPlayer.UnitySendMessage("KernelEvent", "notifyPhotoUri", "1--ErrorPhotoProcess:" + e.toString());
		}
	}
	
	/**
	 * Only one callback is held. A new SetCallBack replaces the old one, and results are dropped
	 * while it is null.
	 */
	public static void SetCallBack(OnActivityResultCallBack callback)
	{
		activityCallBack = callback;
	}
	
	public static void RemoveCallback()
	{
		activityCallBack = null;
	}
	
	public static void OnPhotoPickActivityResult(int request,int ret,Intent intent) {
		if( activityCallBack != null )
			activityCallBack.OnActivityResult(request, ret, intent);
	}
	
	/**
	 * With no image path, the share is plain text. With a path to an existing file, it is an image
	 * stream. With a path that does not exist, neither a type nor a stream is set. NEW_TASK is
	 * required because sContext may not be an Activity.
	 */
	public static void shareMsg(String activityTitle, String msgTitle, String msgText,String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (imgPath == null || imgPath.equals("")) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(imgPath);
			if (f != null && f.exists() && f.isFile()) {
				intent.setType("image/jpg");
				// From Android 7.0 a file:// Uri handed to another app throws; a content Uri goes.
				Uri u = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(sContext, packageName + ".fileprovider", f) : Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent chooser = Intent.createChooser(intent, activityTitle);
		sContext.startActivity(chooser);
	}
	
	public static void CopyTextToClipboard(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) sContext.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is fixed; only the text is taken from the caller.
		ClipData clip = ClipData.newPlainText("appstudio", text);
		clipboard.setPrimaryClip(clip);
	}

	public static void notifySkuDetailPrice(String arrSkuJsonStr) {
		UnityPlayer.UnitySendMessage("KernelEvent", "OnSkuPriceData", arrSkuJsonStr);
	}

	public static void InstallAPK(String filePath) {
		LogPixel(Pixel_StartInstallApk);
		File apk = new File(filePath);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(sContext, packageName + ".fileprovider", apk)
				: Uri.parse("file://" + apk.toString()), "application/vnd.android.package-archive");
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sContext.startActivity(install);
	}

	public static void SubscribePushTopic(String topicId){
        PlatformFirebaseMessagingService.SubscribeToTopic(topicId);
	}

    public static void DeleteDeviceId(){
        // Clears the stored device id by writing an empty string through LoginDataStorage.
        LoginDataStorage.setDeviceId(sContext,"");
    }

    public static void LogToConsole(String log){
	    Log.d(TAG, log);
    }

    /**
     * Reads the setup values from JSON, where missing keys become "" through optString. The order
     * matters: Zendesk is initialised, then the anonymous identity is set, and only then is
     * Support initialised on top of it. Any exception is only logged.
     */
    public static void InitialZendesk(String param){
        try {
            JSONObject info = new JSONObject(param);
            String userId = info.optString("userId");
            String userName = info.optString("userName");
            String appId = info.optString("appId");
            String clientId = info.optString("clientId");
            String zenDeskUrl = info.optString("zendeskUrl");

            Zendesk.INSTANCE.init(sContext, zenDeskUrl,
                    appId, clientId);
            // anonymous identity keyed by the user id
            Identity identity = new AnonymousIdentity.Builder()
                    .withNameIdentifier(userId)
                    .build();
            Zendesk.INSTANCE.setIdentity(identity);

            // enable Support after Zendesk.INSTANCE.init()
            Support.INSTANCE.init(Zendesk.INSTANCE);
        }
        catch(Exception e){
            Log.d("cw_platformsdkzendesk", "InitialZendesk Exception: " + e.toString());
        }
    }

    /**
     * Opens the help center for one fixed category with the contact button hidden. A missing
     * "zendesk-tags" array makes the length call throw into the catch, so in that case nothing is
     * shown.
     */
    public static void ShowZendeskHelpCenter(String param){
        try {
            JSONObject info = new JSONObject(param);
            String subject = info.optString("subject");
            JSONArray tag = info.optJSONArray("zendesk-tags");
            String[] tags = new String[tag.length()];
            for (int i = 0; i < tag.length(); i++)
            {
                tags[i] = tag.getString(i);
            }

            HelpCenterActivity.builder()
                    .withArticlesForCategoryIds(360001768791L)
                    .withContactUsButtonVisible(false)
                    .show(sContext);
        }
        catch(Exception e){
            Log.d("cw_platformsdkzendesk", "ShowZendeskHelpCenter Exception: " + e.toString());
        }
    }

    /**
     * Fetches all of the user's requests. Because the loop keeps overwriting result, the last
     * request that is neither Solved nor Closed is opened. With none, or on an error, the request
     * list opens instead. Both screens carry the parsed tags.
     */
    public static void ShowZendeskTicket(String param){
	    try{
            JSONObject info = new JSONObject(param);
            String subject = info.optString("subject");
            JSONArray tag = info.optJSONArray("zendesk-tags");
            String[] tags = new String[tag.length()];
            for (int i = 0; i < tag.length(); i++)
            {
                tags[i] = tag.getString(i);
            }

            final UiConfig requestActivityConfig = RequestActivity.builder()
                    .withTags(tags)
                    .config();

            Support.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
                @Override
                public void onSuccess(List<Request> requests) {
                    Request result = null;

                    for (Request re : requests)
                    {
                        if (re.getStatus() == RequestStatus.Solved ||
                                re.getStatus() == RequestStatus.Closed) continue;

                        result = re;
                    }
                    if (result == null) {
                        RequestListActivity.builder().show(sContext, requestActivityConfig);
                        return;
                    }

                    RequestActivity.builder()
                            .withRequest(result)
                            .show(sContext, requestActivityConfig);
                }

                @Override
                public void onError(ErrorResponse error) {
                    RequestListActivity.builder().show(sContext, requestActivityConfig);
                }
            });
        }
        catch(Exception e){
	        Log.d("cw_platformsdkzendesk", "ShowZendeskTicket Exception: " + e.toString());
        }

    }

    /**
     * Sends Unity the number of requests with updates as a decimal string, or "0" when there are
     * none. On an error response, Unity receives nothing.
     */
    public static void OnCheckZendeskUpdate(){
        try {
            Support.INSTANCE.provider().requestProvider()
                    .getUpdatesForDevice(new ZendeskCallback<RequestUpdates>() {
                        @Override
                        public void onSuccess(RequestUpdates requestUpdates) {
                            // Check whether the updates include updated requests
                            if (requestUpdates.hasUpdatedRequests()) {
                                Set<String> requestIds = requestUpdates.getRequestUpdates().keySet();
                                UnityPlayer.UnitySendMessage("KernelEvent", "notifyZendeskResponseCount", "" + requestIds.size());
                                // Log the updated requestIds
                                for (String requestId : requestIds) {
                                    Log.d("zendesk", String.format("Request %s has %d updates", requestId,
                                            requestUpdates.getRequestUpdates().get(requestId)));
                                }
                            } else {
                                // There are no updates
                                UnityPlayer.UnitySendMessage("KernelEvent", "notifyZendeskResponseCount", "0");
                            }
                        }

                        @Override
                        public void onError(ErrorResponse errorResponse) {
                            Log.d("cw_platformsdkzendesk", "OnCheckZendeskUpdate error response: " + errorResponse.toString());
                        }
                    });
        }
        catch(Exception e){
            Log.d("cw_platformsdkzendesk", "OnCheckZendeskUpdate Exception: " + e.toString());
        }
    }

    //------------------------------------------------adjust----------------------------------------------
    static void AdjustParseAttribution(AdjustAttribution attribution){
        // Only non-empty incoming values overwrite the cached ones, so a partial attribution never
        // blanks a field. Unity is notified on every non-null call.
        if(attribution == null)
            return;
        if(attribution.adid != null && !attribution.adid.equals("")){
            AdjustAdid = attribution.adid;
        }
        if(attribution.trackerToken != null && !attribution.trackerToken.equals("")){
            AdjustTrackerToken = attribution.trackerToken;
        }
        if(attribution.trackerName != null && !attribution.trackerName.equals("")){
            AdjustTrackerName = attribution.trackerName;
        }
        if(attribution.clickLabel != null && !attribution.clickLabel.equals("")){
            AdjustLabel = attribution.clickLabel;
        }
        NotifyUnityAdjustInfo();
    }
    /**
     * Posts the attribution to the server only when getAppParam earlier found no adid and one is
     * now known. The flag is then cleared so the post happens once.
     */
    static void AdjustOnAttributionChanged(AdjustAttribution attribution){
        Log.d("cw_platformsdk", "AdjustOnAttributionChanged()  attribution: " + attribution.toString());
        AdjustParseAttribution(attribution);
        if( needTrackAdjust && !AdjustAdid.equals("") ){
            Login.postAdjustInfo2Server();
            needTrackAdjust = false;
        }
        LogPixel("AdjustOnAttributionChanged");
    }
    /**
     * The session's adid is stored first. The full attribution is parsed only while the tracker
     * token is still empty. The server post then happens every time a non-empty adid arrives.
     */
    static void AdjustOnFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData){
        Log.d("cw_platformsdk", "AdjustOnFinishedSessionTrackingSucceeded()  sessionSuccessResponseData: " + sessionSuccessResponseData.toString());
        if( sessionSuccessResponseData.adid != null && !sessionSuccessResponseData.adid.equals("") ){
            AdjustAdid = sessionSuccessResponseData.adid;//get adid first.
            try{
                AdjustAttribution attr = Adjust.getAttribution();
                if( attr != null && !attr.adid.equals("")) {
                    if( AdjustTrackerToken.equals("") )
                    AdjustParseAttribution(attr);
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
            Login.postAdjustInfo2Server();
        }
        LogPixel("AdjustOnFinishedSessionTrackingSucceeded");
    }

    /**
     * Builds the JSON by hand. The tracker name and label are URL-encoded, so "Organic Search"
     * becomes "Organic+Search" and quotes become "%22". The adid and token are inserted as they
     * are.
     */
    public static void NotifyUnityAdjustInfo()
    {
        try {
            String adjustNotifyStr = "{";
            adjustNotifyStr += "\"adjustADID\":\"" + AdjustAdid + "\",";
            adjustNotifyStr += "\"adjustTrackerToken\":\"" + AdjustTrackerToken + "\",";
            adjustNotifyStr += "\"adjustTrackerName\":\"" + URLEncoder.encode(AdjustTrackerName, "UTF-8") + "\",";
            adjustNotifyStr += "\"adjustLabel\":\"" + URLEncoder.encode(AdjustLabel, "UTF-8") + "\"";
            adjustNotifyStr += "}";
            Log.d(TAG, "notifyAdjustResult() adjustNotifyStr: " + adjustNotifyStr);
            UnityPlayer.UnitySendMessage("KernelEvent", "notifyAdjustResult", adjustNotifyStr);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    public static void NotifyUnityGPSAdidInfo()
    {
        try {
            Log.d(TAG, "NotifyUnityGPSAdidInfo() gpsAdid: " + gpsAdId);
            // Sends the current gpsAdId, which is "" when both lookups failed.
            UnityPlayer.UnitySendMessage("KernelEvent", "notifyGPSAdidResult", gpsAdId);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    public static String getPushNotifyData()
    {
        return PushData;
    }

    public static String getWebLoginError(){
        return LoginDataStorage.loginError;
    }

    public static void OnRateApp(){
        Log.d("cw_platformsdk", "OnRateApp");
        try {

            UnityPlayer.currentActivity.runOnUiThread(() -> {
                ReviewManager manager = ReviewManagerFactory.create(UnityPlayer.currentActivity);
                Task<ReviewInfo> request = manager.requestReviewFlow();

                Log.d("cw_platformsdk", "AppRate start");

                request.addOnCompleteListener(task ->
                {
                    if (task.isSuccessful())
                    {
                        Log.d("cw_platformsdk", "AppRate success");
                        // Getting the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(UnityPlayer.currentActivity, reviewInfo);
                        flow.addOnCompleteListener(task2 ->
                        {
                            Log.d("cw_platformsdk", "AppRate finished");
                        });
                    }
                    else
                    {
                        // fall back to the store page
                        try
                        {
                            String strDeepLinkToStore = "market://details?id="
                                    + UnityPlayer.currentActivity.getPackageName();

                            Log.d("cw_platformsdk", "AppRate url is: " + strDeepLinkToStore);

                            UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strDeepLinkToStore)));

                        } catch (ActivityNotFoundException anfe) {
                            Log.d("cw_platformsdk", "No Play Store installed on device");
                        }
                    }
                });
            });


        } catch (android.content.ActivityNotFoundException anfe) {
            Log.d("cw_platformsdk", "No In Application Evaluation");
        }
    }

    public static void OpenZendeskChatView(){
    }

    /**
     * Small and normal size classes give "phone", large and xlarge give "tablet", and an undefined
     * size gives null.
     */
    public static String getDeviceType(int screenLayout) {
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "phone";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "tablet";
            default:
                return null;
        }
    }

    /**
     * Only the long-screen bits are read: "long", "normal", or null when they are undefined.
     */
    public static String getScreenFormat(int screenLayout) {
        switch (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                return "long";
            case Configuration.SCREENLAYOUT_LONG_NO:
                return "normal";
            default:
                return null;
        }
    }

    /**
     * Maps the size bits to "small", "normal", "large" or "xlarge", and an undefined size to null.
     */
    public static String getScreenSize(int screenLayout) {
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return null;
        }
    }

    /**
     * A call with no arguments resolves to the no-argument getAppParam above, because Java prefers
     * a fixed-arity match. This overload runs only when at least one argument is passed, and it
     * returns "".
     */
    public static String getAppParam(String... extraAppParam) { return ""; }

	/**
	 * Receives the photo-pick results forwarded by OnPhotoPickActivityResult.
	 */
	public interface OnActivityResultCallBack
	{
		public void OnActivityResult(final int request,final int ret,final Intent intent);
	};

	/**
	 * Supplied to init. In this file only showConfirmDialog is called on it.
	 */
	public interface U3DBridgeListener
	{
		public void showDialog( final String pTitle, final String pMessage);
		public void showEditTextDialog( final String pTitle, final String pMessage, final int nInputType, final int nMinValue, final int nMaxValue, final int nInputCount );
		public void showConfirmDialog( final String pTitle, final String pMessage, final String pButtonText, final android.content.DialogInterface.OnClickListener pCallback );
	}

	////////native function define////////////////
	private static native String nativeGetAppDataVersion();
	/**
	 * Called once, from init, with the apk path and the obb or asset-split path, which may be "".
	 */
	private static native void nativeSetApkPath(final String m_apkPath,final String m_aabPath);
	private static native String nativeGetPlatformVariable();
	private static native void nativeSetPlatformVariable(final int flag);
	private static native int nativeGetDownloadState();
	private static native void nativeDeleteJsonFile();
}
