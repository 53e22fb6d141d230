// Stand-in for the Adjust Android SDK (com.adjust.sdk): device info helpers.
// Not the real library. Answers come from the Android APIs; the ad id from the Play services
// ad-id stand-in.
package com.adjust.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

public class Util {

    private static String networkOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String operator = tm.getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMcc(Context context) {
        String operator = networkOperator(context);
        return operator.length() < 3 ? "" : operator.substring(0, 3);
    }

    public static String getMnc(Context context) {
        String operator = networkOperator(context);
        return operator.length() < 3 ? "" : operator.substring(3);
    }

    /** A TelephonyManager.NETWORK_TYPE_* value, or -1 when it cannot be found. */
    public static int getNetworkType(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getDataNetworkType();
            }
        } catch (Exception e) {
            // Needs READ_PHONE_STATE; fall through to ConnectivityManager.
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return info.getSubtype();
            }
        } catch (Exception e) {
            // Unknown.
        }
        return -1;
    }

    public static String getCpuAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis == null || abis.length == 0 ? null : abis[0];
    }

    public static Locale getLocale(Configuration configuration) {
        Locale locale = configuration.getLocales().get(0);
        return locale == null ? Locale.getDefault() : locale;
    }

    /** Android 10 and later hide the MAC address from apps. */
    public static String getMacAddress(Context context) {
        return null;
    }

    /** The Play services ad-id info, or null when the lookup fails. */
    public static Object getAdvertisingInfoObject(Context context, long timeoutMillis) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            return null;
        }
    }

    /** The id held by an info from getAdvertisingInfoObject, else null. */
    public static String getPlayAdId(Context context, Object advertisingInfoObject, long timeoutMillis) {
        if (advertisingInfoObject instanceof AdvertisingIdClient.Info) {
            return ((AdvertisingIdClient.Info) advertisingInfoObject).getId();
        }
        return null;
    }
}
