/*
 * Sends one analytics pixel as an HTTP GET on an AsyncTask worker thread. Parameters are
 * positional: the type is required, then optional action, subid, source (default "Java") and a
 * data suffix. These are joined with login fields from LoginDataStorage and device, build and
 * attribution fields from Platform into a query string, which is appended to the pixel domain; the
 * connection is opened, its response code read and the connection closed. Any exception is printed
 * and the task always returns an empty string.
 */
package com.sdk.platform;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

final class NetTask extends AsyncTask<String, String, String> {
    @Override
    protected String doInBackground(String... params) {
        // The type must be present: an empty params array throws here, outside the try.
        String type = params[0].toString();
        String action = "";
        if (params.length > 1)
            action = params[1];
        String subid = "";
        if (params.length > 2)
            subid = params[2];
        String source = "Java";
        if (params.length > 3)
            source = params[3];
        String data= "";
        // data is appended verbatim after Source, with no separator or encoding added.
        if (params.length > 4)
            data = params[4];

        try {
            String domain = Platform.getContext().getString(R.string.domain_pixel);
            // The resource domain is copied only while Platform.pixelDomain is still empty, so a
            // domain set earlier is kept and later calls skip the copy.
            if (Platform.pixelDomain.equals("") && !domain.equals("")) {
                Platform.pixelDomain = domain;
            }
            // With no domain the type is recorded in Platform.arrCachedPixel as "no_domain" and
            // building continues; the resulting URL has no protocol, so new URL throws and the
            // catch prints it.
            if (Platform.pixelDomain.equals("")) {
                Log.d("cw_platformsdk", "Log Pixel domain is empty for type: " + type);
                Platform.arrCachedPixel.put(type, "no_domain");
            }

            String proj_id = Platform.getContext().getString(R.string.flag);

            String url = "";
            String user_id = (LoginDataStorage.userId == null) ? "" : LoginDataStorage.userId;
            if (user_id.isEmpty()) {
                user_id = "";
            }

            String server_id = (LoginDataStorage.serverId == null) ? "" : LoginDataStorage.serverId;
            if (server_id.isEmpty()) {
                server_id = "";
            }

            // Every field starts with "&"; the first one follows the "?client=u3d&os=2" prefix
            // added at the end, so no separate "?" is needed.
            url += "&project=CW&eventType=Funnel&eventSubType=" + type;
            url += "&type=" + type;
            url += "&eventAction=" + action;
            url += "&subId=" + subid;
            url += "&Source=" + source;
            url += data;

            url += "&compileType=release";

            if (Platform.is50mClient) {
                url += "&is50mClient=1";
            } else {
                url += "&is50mClient=0";
            }

            url += "&hd=" + (Platform.isHD ? "1" : "0");

            url += "&version=";
            url += "&appVersion=" + Platform.appVersion;
            url += "&obbVersion=" + Platform.obbVersion;
            url += "&channel=" + proj_id;

            url += "&user_id=" + user_id;
            url += "&user_reg_time=" + LoginDataStorage.userRegTime;
            url += "&server_id=" + server_id;
            url += "&newbie=" + LoginDataStorage.isNewbie;
            url += "&uuid=" + Platform.getPixelUUID();
            url += "&android_id=" + LoginDataStorage.androidID;
            url += "&gps_adid=" + Platform.gpsAdId;

            // Device info
            url += "&deviceBrand=" + Build.BRAND;
            url += "&deviceModel=" + Build.MODEL;
            url += "&deviceCpuType=" + Platform.cpuType;
            url += "&deviceNetworkType=" + Platform.deviceNetworkType;
            url += "&deviceMcc=" + Platform.mcc;
            url += "&deviceMnc=" + Platform.mnc;
            url += "&deviceMacAddress=" + Platform.macAddress;
            url += "&osVer=" + Build.VERSION.RELEASE;
            url += "&osApiLevel=" + Platform.apiLevel;
            url += "&localeCountry=" + Platform.localeCountry;
            url += "&localeLanguage=" + Platform.localeLanguage;
            url += "&displayWidth=" + Platform.displayWidth;
            url += "&displayHeight=" + Platform.displayHeight;
            url += "&screenFormat=" + Platform.screenFormat;
            url += "&screenSize=" + Platform.screenSize;
            url += "&screenDensity=" + Platform.screenDensity;
            url += "&adjustAppToken=" + Platform.getContext().getString(R.string.AdjustAppToken);
            // Attribution fields are sent only once Platform.AdjustAdid is non-empty; of these,
            // only tracker name and label are URL-encoded.
            if (!Platform.AdjustAdid.equals("")) {
                url += "&adjustIDFA=" + Platform.getSystemAndroidId();
                url += "&adjustADID=" + Platform.AdjustAdid;
                url += "&adjustTrackerToken=" + Platform.AdjustTrackerToken;
                url += "&adjustTrackerName=" + URLEncoder.encode(Platform.AdjustTrackerName, "UTF-8");
                url += "&adjustLabel=" + URLEncoder.encode(Platform.AdjustLabel, "UTF-8");
            }
            url += "&f=java";

            // A domain already ending in "/" gets "pixel.jpg" directly and any other gets
            // "/pixel.jpg", so the slash is not doubled.
            if (Platform.pixelDomain.endsWith("/")) {
                url = Platform.pixelDomain + "pixel.jpg?client=u3d&os=2" + url;
            } else {
                url = Platform.pixelDomain + "/pixel.jpg?client=u3d&os=2" + url;
            }

            Log.d("cw_platformsdk", "Log Pixel: " + url);

            URL urlObject = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)urlObject.openConnection();
            conn.connect();
            // Reading the response code makes the request actually go out and wait for the reply;
            // the value itself is discarded.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
