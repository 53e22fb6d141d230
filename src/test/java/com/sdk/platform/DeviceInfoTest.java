/*
 * Checks the device facts the app hands to the game and its servers. Robolectric shadows set the
 * Android id, network, memory, storage, battery and screen, and the app's getters read them back.
 * One test follows the ad id lookup to the ids the app keeps, one rebuilds getAppParam's query
 * string piece by piece, and two check the system and screen getters. The Android id is written to
 * secure settings before the start so the app reads a known value.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.adjust.sdk.Adjust;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The ad id, the ids the app keeps, getAppParam and the device getters. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private static final String ANDROID_ID = "0f1e2d3c4b5a6978";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void putAndroidId(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void adIdLookupEndsAndTheIdsAreKept() {
        putAndroidId(ANDROID_ID);
        PixelLoginTest.start();

        // the install's ad id reaches the game and is kept as the imei that getAndroidId answers
        String adId = Host.awaitMessage("notifyGPSAdidResult");
        // Parsing and printing back gives the same text only for a canonical UUID string.
        assertEquals(adId, UUID.fromString(adId).toString());
        // The flag is set when the lookup ends; the stored ids are checked only after that.
        PixelLoginTest.awaitTrue(() -> Platform.getGpsAdIdFinished);
        assertEquals(ANDROID_ID, Platform.getSharedPreferences("uuid").getString("androidid", ""));
        putAndroidId("another-id");
        Platform.gpsAdId = "another-ad-id";
        // Both sources have changed, yet getAndroidId still answers the first ad id, so the answer
        // comes from what was kept rather than being worked out again.
        assertEquals(adId, Platform.getAndroidId());
        assertEquals(ANDROID_ID + "|" + adId, LoginDataStorage.androidID + "|" + LoginDataStorage.imei);

        // made from the Android id, though the start's first pixel may ask before the lookup ends
        String pixelUuid = Platform.getPixelUUID();
        // Both forms use String.hashCode. The high 64 bits are the Android id's hash, and the low
        // bits are either 0 or the ad id's hash shifted into the upper 32 bits; the dashes are
        // removed.
        assertTrue(pixelUuid, pixelUuid.equals(new UUID(ANDROID_ID.hashCode(), 0).toString().replace("-", ""))
                || pixelUuid.equals(new UUID(ANDROID_ID.hashCode(), (long) adId.hashCode() << 32).toString().replace("-", "")));
        // Asked twice, and again after LoginDataStorage.pixelUUID is cleared, the id does not
        // change.
        assertEquals(pixelUuid, Platform.getPixelUUID());
        LoginDataStorage.pixelUUID = "";
        assertEquals(pixelUuid, Platform.getPixelUUID());
    }

    @Test
    public void appParamAnswersTheQueryItBuilds() {
        putAndroidId(ANDROID_ID);
        PixelLoginTest.startSettled();
        // The device id is set before the query is built, so it appears as the last-but-one field.
        LoginDataStorage.setDeviceId(Platform.getContext(), "dev-9");
        String adId = Host.awaitMessage("notifyGPSAdidResult");

        String param = Platform.getAppParam();

        // The leading fields come in this fixed order; in this setup the build flags are 0 and
        // obbVersion is 1.
        assertTrue(param, param.startsWith("&is50mClient=0&isAmazonApp=0&isHD=0&obbVersion=1&appVersion=1.0&PixelUUID="
                + Platform.getPixelUUID() + "&Channel=google&gps_adid=" + adId + "&android_id=" + ANDROID_ID + "&adjustADID="
                + Adjust.getAdid() + "&"));
        Map<String, String> p = RecordingServer.fields(param);
        assertEquals(Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|en|US",
                p.get("deviceBrand") + "|" + p.get("deviceModel") + "|" + p.get("osVer") + "|"
                + p.get("localeLanguage") + "|" + p.get("localeCountry"));
        assertEquals(String.valueOf(app().getResources().getDisplayMetrics().widthPixels), p.get("displayWidth"));
        // The password is the name-based UUID of "Android-" followed by the Android id, so the
        // same Android id always yields the same password.
        assertTrue(param, param.endsWith("&deviceId=dev-9&password="
                + UUID.nameUUIDFromBytes(("Android-" + ANDROID_ID).getBytes())));
    }

    @Test
    public void systemGettersAnswerFromTheDevice() throws Exception {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityManager activityManager = app().getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf(activityManager).setMemoryInfo(memory);
        // a new process registers the battery receiver again
        java.lang.reflect.Field receiver = Platform.class.getDeclaredField("batteryReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        MainUnityActivity activity = PixelLoginTest.start().get();

        assertEquals("WIFI", Platform.getNetworkType());
        assertEquals(512L << 20, Platform.getAvailableMem());
        assertTrue(Platform.getTotalMem() > 0);
        File writable = new File(Platform.getWritablePath());
        assertTrue(writable.getPath(), writable.isDirectory() && writable.getPath().endsWith("/Android/data/com.sdk.platform"));
        // The path gets 10000 blocks, 5000 free and 2560 available. The getter reports the
        // available space in MiB, so the expected value is 2560 × BLOCK_SIZE >> 20.
        ShadowStatFs.registerStats(writable, 10000, 5000, 2560);
        assertEquals(2560L * ShadowStatFs.BLOCK_SIZE >> 20, Platform.getSystemFreeSpace(writable.getPath()));

        // Level 30 of scale 200 reaches BatteryReceiver, which stores 30 × 100 / 200 = 15.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // Idling delivers the broadcast before the level is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, Platform.getBatteryLevel());

        // the app's cache while no external storage is mounted, else the external cache
        assertEquals(activity.getCacheDir() + "/", Platform.getVoiceCachePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalCacheDir() + "/", Platform.getVoiceCachePath());
        assertEquals(activity.getExternalCacheDir() + "/image/", Platform.getImageCachePath());
        // Asking for the image path creates the folder.
        assertTrue(new File(Platform.getImageCachePath()).isDirectory());

        assertFalse(Platform.isBackground());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), null);
        // Marking this process as background makes isBackground answer true after the false above.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        assertTrue(Platform.isBackground());
    }

    @Test
    public void screenHelpersAnswerFromTheDevice() {
        MainUnityActivity activity = PixelLoginTest.start().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Robolectric's default configuration is a phone with normal size, normal format and
        // medium density.
        assertEquals("phone|normal|normal|medium", Platform.deviceType + "|" + Platform.screenSize + "|"
                + Platform.screenFormat + "|" + Platform.screenDensity);
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, Platform.displayWidth + "x" + Platform.displayHeight);

        // xlarge is expected to give tablet and xlarge, long to give long, and xhdpi to be
        // reported as high.
        RuntimeEnvironment.setQualifiers("xlarge-long-xhdpi");
        Configuration large = app().getResources().getConfiguration();
        assertEquals("tablet|xlarge|long|high", Platform.getDeviceType(large.screenLayout) + "|"
                + Platform.getScreenSize(large.screenLayout) + "|" + Platform.getScreenFormat(large.screenLayout) + "|"
                + Platform.getScreenDensity(app().getResources().getDisplayMetrics()));
    }
}
