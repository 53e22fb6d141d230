// Stand-in for the Adjust Android SDK (com.adjust.sdk): the SDK entry point. Not the real library.
// Nothing goes over the network. The first onResume after onCreate tracks a session for an
// organic install; the listeners are then called on the main looper.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static final String PREFS_NAME = "adjust_stand_in";
    private static final String KEY_ADID = "adid";

    private static AdjustConfig config;
    private static boolean sessionTracked;
    private static String adid;
    private static AdjustAttribution attribution;
    // Bumped by onCreate and reset, so a callback posted before them is dropped.
    private static int generation;

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (adjustConfig == null) {
            Log.e(TAG, "AdjustConfig missing");
            return;
        }
        generation++;
        config = adjustConfig;
        sessionTracked = false;
        adid = null;
        attribution = null;
        log(LogLevel.INFO, "onCreate environment=" + adjustConfig.environment);
    }

    public static synchronized void onResume() {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized: onResume ignored");
            return;
        }
        // Only the first onResume after onCreate or reset tracks a session, and later ones are
        // ignored however long the app was away, unlike the Adjust SDK, which starts a new session
        // when the app resumes after a long enough time in the background.
        if (sessionTracked) {
            log(LogLevel.VERBOSE, "onResume: session already tracked");
            return;
        }
        sessionTracked = true;

        final AdjustConfig current = config;
        final int postedGeneration = generation;
        // The adid is made on the device, kept in shared preferences and survives onCreate and
        // reset, unlike the Adjust SDK, where the adid is assigned by Adjust's servers.
        final String installAdid = installAdid(current.context);

        final AdjustSessionSuccess success = new AdjustSessionSuccess();
        success.adid = installAdid;
        success.message = "Session tracked";
        success.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());

        final AdjustAttribution organic = new AdjustAttribution();
        organic.adid = installAdid;
        organic.trackerToken = trackerToken(current.appToken);
        organic.trackerName = "Organic";
        organic.network = "Organic";

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (Adjust.class) {
                    if (postedGeneration != generation) {
                        return;
                    }
                    adid = installAdid;
                }
                log(LogLevel.DEBUG, "session tracked, adid=" + installAdid);
                if (current.onSessionTrackingSucceededListener != null) {
                    current.onSessionTrackingSucceededListener.onFinishedSessionTrackingSucceeded(success);
                }
                synchronized (Adjust.class) {
                    if (postedGeneration != generation) {
                        return;
                    }
                    attribution = organic;
                }
                log(LogLevel.DEBUG, "attribution " + organic);
                if (current.onAttributionChangedListener != null) {
                    current.onAttributionChangedListener.onAttributionChanged(organic);
                }
            }
        });
    }

    /**
     * Only logs, unlike the Adjust SDK, which pauses its session timing and its sending here.
     */
    public static synchronized void onPause() {
        log(LogLevel.VERBOSE, "onPause");
    }

    public static synchronized String getAdid() {
        return adid;
    }

    public static synchronized AdjustAttribution getAttribution() {
        return attribution;
    }

    /** Test control: forgets the config and session state held in memory (not the stored adid). */
    public static synchronized void reset() {
        generation++;
        config = null;
        sessionTracked = false;
        adid = null;
        attribution = null;
    }

    // Made once per install and kept in the SharedPreferences of the config's context.
    private static String installAdid(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_ADID, null);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        String made = hex.toString();
        prefs.edit().putString(KEY_ADID, made).commit();
        return made;
    }

    // Six lowercase hex characters derived from the app token.
    private static String trackerToken(String appToken) {
        String seed = "organic:" + (appToken == null ? "" : appToken);
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 6);
    }

    private static void log(LogLevel level, String message) {
        AdjustConfig current = config;
        LogLevel threshold = current == null ? LogLevel.INFO : current.logLevel;
        if (threshold != LogLevel.SUPRESS && level.androidLogLevel >= threshold.androidLogLevel) {
            Log.println(level.androidLogLevel, TAG, message);
        }
    }
}
