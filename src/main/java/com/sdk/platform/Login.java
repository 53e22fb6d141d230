/*
 * Logs the device in against a game server and records the outcome in the static fields of
 * LoginDataStorage, which callers read instead of any return value, since every method here
 * returns "". doLogin derives a stable UUID from the Android ID, then calls postWebLogin.
 * postWebLogin appends client details to the login URL as a query string, posts a JSON body of
 * device and attribution identifiers, and parses the reply into login state and account fields.
 * Adjust attribution is posted separately to an AdjustInfo endpoint. If that post is asked for
 * before a userId exists, a flag defers it until the next successful login.
 */
package com.sdk.platform;

import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Login {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static Login login = null;
    private static final String TAG = "cw_platformsdk";
    /**
     * Diagnostic notes gathered through appendLogStr; they are sent as "debugStr" only in the
     * hand-built fallback body in postWebLogin.
     */
    public static String debugLoginStr = "";

    public static Login getInstance() {
        if (login == null) {
            login = new Login();
        }
        return login;
    }

    public static void appendLogStr(String str) {
        debugLoginStr += str;
    }

    /**
     * Stores the derived UUID, clears the restart flag and runs postWebLogin in the same call. The
     * result is read from LoginDataStorage, not from the returned "".
     */
    public String doLogin() {
        Log.i(TAG, "call doLogin");
        String androidID = Platform.getAndroidId();
        String uuid = "";
        // An empty Android ID leaves uuid as "", and that empty value is what gets sent as "uuid".
        if (androidID.length() > 0) {
            String androidSeed = "Android-" + androidID;
            // nameUUIDFromBytes gives a type-3, MD5-based UUID, so the same Android ID always
            // yields the same uuid.
            uuid = UUID.nameUUIDFromBytes(androidSeed.getBytes()).toString();
            Log.i(TAG, "Android id : " + androidSeed);
            Log.i(TAG, "Generate uuid: " + uuid);
        }
        // Must be set before postWebLogin, which reads it into the body; a successful reply
        // overwrites it with the server's uuid.
        LoginDataStorage.uuid = uuid;
        LoginDataStorage.needRestartGame = false;
        postWebLogin();
        return "";
    }


    /**
     * Builds a query fragment that starts with "&", so it only works appended to a URL that
     * already has a query, e.g. "&isAmazon=1&app_flag=...&language=en...". Every value is
     * URL-encoded except obb_version. If encoding throws, the fragment built so far is returned.
     */
    private static String getClientInfoUrl() {
        String url = "";
        if (Platform.isAmazonApp()) {
            url += "&isAmazon=1";
        }
        if (Platform.is50mClient) {
            url += "&is50mClient=1";
        }
        try {
            url += "&app_flag=" + URLEncoder.encode(Platform.getContext().getString(R.string.flag), "utf-8");
            url += "&language=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "utf-8");

            // Commas are encoded as %2C, so the server receives "maker,brand,product,model" as one
            // parameter.
            String device_str = Build.MANUFACTURER + "," + Build.BRAND + "," + Build.PRODUCT + "," + Build.MODEL;
            url += "&device_model=" + URLEncoder.encode(device_str, "utf-8");

            String os_version_str = Build.VERSION.CODENAME + "," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;
            url += "&os_version=" + URLEncoder.encode(os_version_str, "utf-8");

            // Joined with a dot, e.g. appVersion "1.2" and appDataVersion "5" give "1.2.5".
            url += "&app_version=" + URLEncoder.encode(Platform.appVersion + "." + Platform.appDataVersion(), "utf-8");
            url += "&obb_version=" + Platform.obbVersion;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Resets loginError, loginState and loginResponse first, so a poller sees INIT until this call
     * sets the outcome: SUCCESS, HTTP_ERROR, ERROR, EXCEPTION or URL_EMPTY.
     */
    public String postWebLogin() {
        Log.i(TAG, "call postWebLogin ");
        String loginURL = LoginDataStorage.deviceLoginURL;
        loginURL += getClientInfoUrl();
        String deviceID = LoginDataStorage.getDeviceId();
        String timeZone = TimeZone.getDefault().getID();
        //清空数据
        LoginDataStorage.loginError = "";
        LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_INIT;
        LoginDataStorage.loginResponse = "";

        // The ad ID is hashed the same way as the Android ID; if gpsAdId is null, the seed becomes
        // the literal "Android-null".
        String androidSeed = "Android-" + Platform.gpsAdId;
        String gps_adid_uuid = UUID.nameUUIDFromBytes(androidSeed.getBytes()).toString();
        String android_id_str = "Android-" + LoginDataStorage.androidID;
        String android_id_uuid = UUID.nameUUIDFromBytes(android_id_str.getBytes()).toString();

        String sendData = "";
        String logData = "";

        JSONObject dataToSend = new JSONObject();
        try {
            dataToSend.put("uuid", LoginDataStorage.uuid);
            dataToSend.put("uuid_android_id", android_id_uuid);
            dataToSend.put("uuid_imei", gps_adid_uuid);

            dataToSend.put("android_id", LoginDataStorage.androidID);
            dataToSend.put("imei", Platform.gpsAdId);
            dataToSend.put("deviceID", deviceID);
            dataToSend.put("timeZone", timeZone);

            // Taken from Adjust first; below it is replaced by Platform.AdjustAdid when Adjust
            // returns null or "". A null put removes the key.
            dataToSend.put("adjustADID", Adjust.getAdid());
            dataToSend.put("adjustIDFA", LoginDataStorage.androidID);
            dataToSend.put("gps_adid", Platform.gpsAdId);
            dataToSend.put("third_party_id", LoginDataStorage.thridPartId);
            dataToSend.put("third_party_token", LoginDataStorage.thridPartToken);

            dataToSend.put("PixelUUID", Platform.getPixelUUID());

            // When no adid is cached yet, Adjust's attribution is read directly. The second check
            // below sees whatever AdjustParseAttribution leaves in Platform.AdjustAdid; otherwise
            // needTrackAdjust is raised.
            if (Platform.AdjustAdid.equals("")) {
                AdjustAttribution attribution = Adjust.getAttribution();
                if (attribution != null && attribution.adid != null && !attribution.adid.equals(""))
                    Platform.AdjustParseAttribution(attribution);
                else
                    Platform.needTrackAdjust = true;
            }
            if (!Platform.AdjustAdid.equals("")) {
                dataToSend.put("adjustTrackerToken", Platform.AdjustTrackerToken);
                // Name and label are percent-encoded inside the JSON string, so the server
                // receives them encoded.
                dataToSend.put("adjustTrackerName", URLEncoder.encode(Platform.AdjustTrackerName, "UTF-8"));
                dataToSend.put("adjustLabel", URLEncoder.encode(Platform.AdjustLabel, "UTF-8"));
                String adjustAdid = Adjust.getAdid();
                if (adjustAdid == null || adjustAdid.equals(""))
                    dataToSend.put("adjustADID", Platform.AdjustAdid);
            }
            // Separate try: if reading the metrics fails, that is only logged, and the body is
            // sent without the screen fields.
            try {
                DisplayMetrics dm = new DisplayMetrics();
                Platform.activity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                Platform.screen_width = dm.widthPixels;
                Platform.screen_height = dm.heightPixels;
                dataToSend.put("screen_density", dm.densityDpi);
                dataToSend.put("screen_width", Platform.screen_width);
                dataToSend.put("screen_height", Platform.screen_height);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // sendData is fixed before the token is masked, so the mask affects only logData.
            sendData = dataToSend.toString();
            // keep the third-party token out of the log
            dataToSend.put("third_party_token", "***");
            logData = dataToSend.toString();
        } catch (Throwable e1) {
            e1.printStackTrace();
            sendData = "{\"uuid\":\"" + LoginDataStorage.uuid + "\","
                    + "\"androidID\":\"" + LoginDataStorage.androidID + "\","
                    + "\"IMEI\":\"" + Platform.gpsAdId + "\","
                    + "\"uuid_android_id\":\"" + android_id_uuid + "\","
                    + "\"uuid_imei\":\"" + gps_adid_uuid + "\","

                    + "\"deviceID\":\"" + deviceID + "\","
                    + "\"adjustIDFA\":\"" + LoginDataStorage.androidID + "\","
                    + "\"gps_adid\":\"" + Platform.gpsAdId + "\","
                    + "\"PixelUUID\":\"" + Platform.getPixelUUID() + "\","
                    + "\"timeZone\":\"" + timeZone + "\","
                    + "\"adjustADID\":\"" + Adjust.getAdid() + "\","

                    + "\"adjustTrackerToken\":\"" + Platform.AdjustTrackerToken + "\","
                    + "\"debugStr\":\"" + debugLoginStr + "\"}";
            logData = sendData;
        }
        Log.i(TAG, "postWebLogin url: " + loginURL);
        Log.i(TAG, "postWebLogin =====sendData: " + logData);

        // The client-info query is always appended, so the game's own URL is what must be checked.
        if (LoginDataStorage.deviceLoginURL.equals("")) {
            Log.i(TAG, "postWebLogin url is empty, return ");
            LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_URL_EMPTY;
            LoginDataStorage.loginError = "URL Empty";
            return "";
        }
        // A reply containing "HTTPERROR" is treated as a transport failure, and the whole reply
        // becomes loginError.
        String response = URLConnectionHelper.sendPostHttpRequest(loginURL, sendData);
        Log.i(TAG, "postWebLogin =====Response: " + response);
        // A null reply, invalid JSON or a missing required key thrown by getString lands in the
        // catch as EXCEPTION. Fields already assigned before the throw keep their new values.
        try {
            if (response.contains("HTTPERROR")) {
                LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_HTTP_ERROR;
                LoginDataStorage.loginError = response;
            } else {
                JSONObject responseJson = new JSONObject(response);
                // optString returns "" when "error" is absent, so a reply without that key counts
                // as success.
                String error = responseJson.optString("error");
                if (error.equals("")) {
                    LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_SUCCESS;
                    LoginDataStorage.loginError = "";
                    // getString keys are required; ISLOGON and newbie are optional and default to
                    // "".
                    LoginDataStorage.uin = responseJson.getString("uin");
                    LoginDataStorage.userId = responseJson.getString("userId");
                    LoginDataStorage.userRegTime = responseJson.getString("reg_player_time");
                    LoginDataStorage.serverId = responseJson.getString("serverId");
                    LoginDataStorage.deviceID = responseJson.getString("deviceID");
                    LoginDataStorage.serverIP = responseJson.getString("serverIP");
                    LoginDataStorage.serverPort = responseJson.getString("serverPort");
                    LoginDataStorage.uuid = responseJson.getString("uuid");
                    LoginDataStorage.isEnableLog = responseJson.optString("ISLOGON");
                    LoginDataStorage.isNewbie = responseJson.optString("newbie");

                    // Client flags and versions are merged into the server reply before it is
                    // stored as loginResponse, so its readers get both.
                    if (Platform.isAmazonApp()) {
                        responseJson.put("is_amazon", 1);
                    } else {
                        responseJson.put("is_amazon", 0);
                    }
                    if (Platform.is50mClient) {
                        responseJson.put("is_50m", 1);
                    } else {
                        responseJson.put("is_50m", 0);
                    }
                    if (Platform.isHD) {
                        responseJson.put("isHD", 1);
                    } else {
                        responseJson.put("isHD", 0);
                    }
                    //recorde version
                    responseJson.put("app_version", Platform.appVersion);
                    responseJson.put("obb_version", Platform.obbVersion);

                    // Persists the server-issued device ID, so later getDeviceId calls and the
                    // next login send it.
                    appendLogStr("DeviceID From Web:" + LoginDataStorage.deviceID + ";");
                    LoginDataStorage.setDeviceId(UnityActivity.getContext(), LoginDataStorage.deviceID);
                    LoginDataStorage.loginResponse = responseJson.toString();
                    // Runs the Adjust post that was deferred because userId was empty at request
                    // time.
                    if (isNeedPostAdjustInfoAfterLogin) {
                        postAdjustInfo2Server();
                    }
                } else if (error.equals("no_deviceID")) {
                    LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_ERROR;
                    LoginDataStorage.loginError = error;
                    Log.d(TAG, "postWebLogin response error: " + "no_deviceID");
                } else if (error.equals("ISSERVERDOWN")) {
                    LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_ERROR;
                    LoginDataStorage.loginError = error;
                    Log.d(TAG, "postWebLogin response error: " + "ISSERVERDOWN");
                    LoginDataStorage.loginResponse = responseJson.toString();
                } else {
                    LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_ERROR;
                    LoginDataStorage.loginError = error;
                    Log.e(TAG, "postWebLogin response error: " + "uncaught " + error);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoginDataStorage.loginState = LoginDataStorage.LOGIN_STATE_EXCEPTION;
            LoginDataStorage.loginError = e.getMessage();
        }
        return "";
    }

    /**
     * Set when an Adjust post is requested before login; cleared only in the task once the request
     * returns without throwing.
     */
    private static boolean isNeedPostAdjustInfoAfterLogin = false;

    /**
     * A plain thread is needed because get blocks for up to 30 seconds. On timeout or any other
     * failure, the task is cancelled with interruption.
     */
    private static void runPostAdjustInfo2ServerThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostAdjustInfo2ServerTask task = new PostAdjustInfo2ServerTask();
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);
                } catch (Throwable e) {
                    if (!task.isCancelled()) {
                        task.cancel(true);
                    }
                    e.printStackTrace();
                    Log.d(TAG, "runPostAdjustInfo2ServerThread() timeout");
                }
            }
        }).start();
    }

    /**
     * A null or empty userId (before login or after reset) defers the post to the next successful
     * postWebLogin.
     */
    public static void postAdjustInfo2Server() {
        Log.i(TAG, "call postAdjustInfo2Server() ");

        if (LoginDataStorage.userId == null || LoginDataStorage.userId.equals("")) {
            isNeedPostAdjustInfoAfterLogin = true;
            Log.i(TAG, "postAdjustInfo2Server: LoginDataStorage.userId is empty, wait login success");
            return;
        }
        runPostAdjustInfo2ServerThread();
    }

    static class PostAdjustInfo2ServerTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            if (LoginDataStorage.deviceLoginURL.equals("")) {
                Log.i(TAG, "postAdjustInfo2Server: LoginDataStorage.deviceLoginURL is empty, return ");
                return "";
            }
            // Case-insensitive rewrite of the endpoint, e.g. "...?a=deviceid&b=1" becomes
            // "...?a=AdjustInfo&b=1". Without a match, the post goes to the login URL unchanged.
            String url = LoginDataStorage.deviceLoginURL.replaceAll("(?i)DeviceId&", "AdjustInfo&");
            url += Login.getClientInfoUrl();

            try {
                JSONObject dataToSend = new JSONObject();
                // Returns without clearing the deferral flag, so a later successful login triggers
                // another attempt.
                if (Platform.AdjustAdid.equals("")) {
                    Log.i(TAG, "postAdjustInfo2Server: Platform.AdjustAdid is empty, return ");
                    return "";
                }
                dataToSend.put("user_id", LoginDataStorage.userId);
                dataToSend.put("adjustADID", Platform.AdjustAdid);
                dataToSend.put("adjustTrackerToken", Platform.AdjustTrackerToken);
                dataToSend.put("adjustTrackerName", URLEncoder.encode(Platform.AdjustTrackerName, "UTF-8"));
                dataToSend.put("adjustLabel", URLEncoder.encode(Platform.AdjustLabel, "UTF-8"));
                dataToSend.put("uuid", LoginDataStorage.uuid);
                dataToSend.put("deviceID", LoginDataStorage.getDeviceId());
                dataToSend.put("timeZone", TimeZone.getDefault().getID());
                dataToSend.put("sdk_version", "2020.04.06");

                String sendData = dataToSend.toString();
                Log.i(TAG, "postAdjustInfo2Server: url: " + url);
                Log.i(TAG, "postAdjustInfo2Server: =====sendData: " + sendData);

                String response = URLConnectionHelper.sendPostHttpRequest(url, sendData);
                Log.i(TAG, "postAdjustInfo2Server: =====Response: " + response);

                // Cleared whatever the reply says, as long as the request call returned.
                isNeedPostAdjustInfoAfterLogin = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String data) {
        }
    }
}
