/*
 * Process-wide static store shared by the login classes: endpoint URLs set by LoginJNI, the
 * outcome written by Login.postWebLogin, and account fields parsed from the server reply. Callers
 * poll loginState and read loginError or loginResponse. The device ID is cached in memory and
 * backed by the "deviceid" SharedPreferences entry.
 */
package com.sdk.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LoginDataStorage {
    static final String TAG = "cw_platformsdk";

    /**
     * The numeric order does not follow the declaration order (NEED_USER_CONFIRM is 4, URL_EMPTY
     * is 5), so compare against the constants, never by range.
     */
    public static int LOGIN_STATE_INIT = 0;
    public static int LOGIN_STATE_SUCCESS = 1;
    public static int LOGIN_STATE_HTTP_ERROR = 2;
    public static int LOGIN_STATE_EXCEPTION = 3;
    public static int LOGIN_STATE_URL_EMPTY = 5;
    public static int LOGIN_STATE_NEED_USER_CONFIRM = 4;
    //refer to loginError for the error info
    public static int LOGIN_STATE_ERROR = 6; // when error types not met, check loginError
    public static int LOGIN_STATE_GOOGLE_PLAY_BIND_SUCCESS = 7; // google play bind success
    public static int LOGIN_STATE_GOOGLE_PLAY_BIND_FAILED = 8; // google play bind failed

    public static String deviceLoginURL = "";
    public static String gameCenterCheckURL = "";
    public static String gameCenterBindURL = "";
    public static String googleAccountLoginURL = "";
    private static String _deviceId = "";
    public static String loginResponse = "";
    public static String loginError = "";
    public static int loginState = LOGIN_STATE_INIT;
    public static String googlePlayID = "";
    public static String googlePlayAccountName = "";
    public static boolean needRestartGame = false;
    //account variables
    public static String uin;
    /**
     * Account fields start as null, get values on login success and become "" after reset; code
     * checking them must handle both.
     */
    public static String userId;
    public static String userRegTime;
    public static String serverId;
    public static String deviceID;
    public static String serverIP;
    public static String serverPort;
    public static String uuid;
    public static String androidID = "";
    public static String pixelUUID = "";
    public static String imei = "";

    final static Object sDataLock[] = new Object[0];

    //log enable or not
    public static String isEnableLog = "1";
    public static String isNewbie = "0";
    //3rd party
    public static String thridPartId = "";
    public static String thridPartToken = "";

    /**
     * Updates the cache, then writes the preference with commit, a synchronous write.
     */
    public static void setDeviceId(Context context, String deviceId) {
        Log.i(TAG,"set to "+ deviceId);
        _deviceId = deviceId;
        //save to SharedPreferences
        SharedPreferences prefs = Platform.getSharedPreferences("deviceid");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceid", deviceId);
        editor.commit();
        Log.d(TAG,"Save DeviceId : " + deviceId);
    }

    /**
     * Reads preferences only while the cache is "". An empty stored value therefore causes a read,
     * and a debugLoginStr note, on every call.
     */
    public static String getDeviceId() {
        if (_deviceId.equals("")) {
            SharedPreferences prefs = Platform.getSharedPreferences("deviceid");
            _deviceId = prefs.getString("deviceid", "");
            Login.appendLogStr("DeviceID From Prefe:"+_deviceId+";");
            Log.i(TAG,"getDeviceId is "+_deviceId);
        }
        return _deviceId;
    }
    
    /**
     * Substring match on the login URL, with "alpha" tested before "beta", so a URL containing
     * both reports "alpha"; an empty URL gives "".
     */
    public static String getEnv() {
        if (deviceLoginURL.equals("")) return "";
        if (deviceLoginURL.contains("alpha")) return "alpha";
        if (deviceLoginURL.contains("beta")) return "beta";
        return "release";
    }

    /**
     * The persisted device ID stays in preferences, so getDeviceId reloads it. loginResponse,
     * userRegTime, the hardware IDs, the log and newbie flags and the third-party values are left
     * unchanged.
     */
    public static void reset() {
        deviceLoginURL = "";
        gameCenterCheckURL = "";
        gameCenterBindURL = "";
        googleAccountLoginURL = "";
        _deviceId = "";
        uuid = "";
        googlePlayID = "";
        uin = "";
        userId = "";
        serverId = "";
        deviceID = "";
        serverIP = "";
        serverPort = "";
        loginError = "";
        loginState = LOGIN_STATE_INIT;
        needRestartGame = false;
    }

}
