/*
 * Shows local notifications and schedules one alarm that triggers a later notice, keeping its
 * state in the private notification preferences. showNotification merges each new text with the
 * cached earlier texts, posts one notification for them, and links taps to the app's launch
 * activity and dismissals to NotificationReceiver. saveGameNotification and getGameNotification
 * store a list of JSON strings. setGameNotification picks the earliest future entry and sets an
 * alarm that broadcasts its body to NotificationReceiver. cancelAllPushNotifications builds a
 * matching intent to cancel that alarm, then clears shown notifications and the text cache.
 */
package com.sdk.platform;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameNotificationManager {
    static final String TAG = "cw_platformsdk";

    /**
     * Every key below lives in this one preferences file.
     */
    private static final String NOTIFICATION_SP= "notification";
    private static final String KEY_GCM_USERID = "key_userid";
    private static final String KEY_NOTIFICATION = "key_notification";
    private static final String KEY_GAME_NOTIFICATION = "key_game_notification";

    /**
     * An extra used for determining the method used to open a notification
     */
    public static final String EXTRA_KEY = "open_type";
    /**
     * An extra value used for determining the method used to open a notification
     */
    public static final String EXTRA_VALUE = "sdk_android_fcm";

    /**
     * An extra used for determining push id opened
     */
    public static final String EXTRA_PUSH_ID = "open_push_id";
    /**
     * Returns an empty string when no id was stored.
     */
    public static String getGCMUserid(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        return settings.getString(KEY_GCM_USERID, "");
    }
    /**
     * The concatenation stores a null id as the text null.
     */
    public static void setGCMUserid(Context context, String userid) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        settings.edit().putString(KEY_GCM_USERID, "" + userid).commit();
    }

    /**
     * Holds every text shown since the last cancelNotification, newest first, joined by newlines.
     */
    public static String getNotificationTextCache(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        return settings.getString(KEY_NOTIFICATION, "");
    }

    public static void setNotificationTextCache(Context context, String text) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        settings.edit().putString(KEY_NOTIFICATION, text).commit();
    }

    /**
     * Clears the cache first so the next showNotification starts a new list, then removes all of
     * the app's shown notifications, not only those posted here.
     */
    public static void cancelNotification(Context context) {
        setNotificationTextCache(context, "");
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancelAll();
    }

    /**
     * Looks up a drawable by name in this package; getIdentifier returns 0 when none exists.
     */
    public static int getDrawableId(Context context, String name){
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Nothing is posted or cached while the app has focus. Otherwise the new text goes above the
     * cached ones: with the cache holding B, text A shows A then B, and A\nB becomes the new
     * cache. Reusing the same id replaces the earlier notification, so one notice can list all
     * texts, while the ticker shows only the new one.
     */
    public static void showNotification(Context context, int id, String text) {
        Log.d(TAG, "showNotification start");
        String content = text;
        if(Platform.hasFocus){
            Log.d(TAG, "showNotification will be ignore when foreground");
            return;
        }

        String textcache = getNotificationTextCache(context);
        if(!TextUtils.isEmpty(textcache)){
            content = text + "\n" + textcache;
        }
        setNotificationTextCache(context, content);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Log.d(TAG, "Notify Init For New SDK=" + Build.VERSION.SDK_INT);
            String CHANNEL_ONE_ID = "app_notice_1";
            String CHANNEL_ONE_NAME = "APP";

            // Notification channels are required from Android O; creating a channel whose id
            // already exists keeps its stored settings, so repeat calls do not reset a user's
            // changes.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,  CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);

            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ONE_ID);

            CharSequence applicationName = context.getText(context.getApplicationInfo().labelRes);
            String sAppName = applicationName.toString();
            builder.setSmallIcon(R.mipmap.app_icon);
            builder.setContentText(content);
            builder.setContentTitle(sAppName);
            builder.setTicker(text);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            long[] vibrate = {290, 120, 30, 120};
            builder.setVibrate(vibrate);
            Notification.BigTextStyle s = new Notification.BigTextStyle().bigText(content).setBigContentTitle(sAppName);
            builder.setStyle(s);
            Intent appintent = context
                    .getPackageManager().getLaunchIntentForPackage(
                            context.getPackageName());
            // With these flags an existing instance of the launch activity at the top of its task
            // receives the intent instead of a new one being stacked.
            appintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appintent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only this branch adds the open_type extra, so taps on older releases carry none.
            appintent.putExtra(EXTRA_KEY, EXTRA_VALUE);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // notification and updates its extras; FLAG_IMMUTABLE stops receivers from changing
            // it.
            PendingIntent pendingintent = PendingIntent.getActivity(context, 0, appintent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingintent);

            // Swiping the notification away broadcasts ACTION_DELETE to NotificationReceiver.
            Intent deleteintent = new Intent("com.sdk.platform.NotificationReceiver.ACTION_DELETE", null, context, NotificationReceiver.class);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context,0,deleteintent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(deletePendingIntent);

            Notification notification = builder.build();
            // The LED values are set on the built object, and FLAG_SHOW_LIGHTS asks the system to
            // use them.
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            mNotificationManager.notify(id, notification);
        }else{
            Log.d(TAG, "Notify Init For Old SDK=" + Build.VERSION.SDK_INT);
            // Before O the builder takes no channel; setWhen stamps the current time on the
            // notice.
            Notification.Builder builder = new Notification.Builder(context);
            CharSequence applicationName = context.getText(context.getApplicationInfo().labelRes);
            String sAppName = applicationName.toString();
            builder.setSmallIcon(R.mipmap.app_icon);
            builder.setContentText(content);
            builder.setContentTitle(sAppName);
            builder.setTicker(text);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setWhen(System.currentTimeMillis());
            long[] vibrate = {290, 120, 30, 120};
            builder.setVibrate(vibrate);

            Intent appintent = context
                    .getPackageManager().getLaunchIntentForPackage(
                            context.getPackageName());
            appintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appintent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingintent = PendingIntent.getActivity(context, 0, appintent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingintent);

            Intent deleteintent = new Intent("com.sdk.platform.NotificationReceiver.ACTION_DELETE", null, context, NotificationReceiver.class);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context,0,deleteintent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(deletePendingIntent);

            Notification notification = builder.build();
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, notification);
        }
    }

    /**
     * Replaces the whole stored list with strs encoded as one JSON array.
     */
    public static void saveGameNotification(Context context, String[] strs) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        JSONArray array = new JSONArray();
        for(int i = 0; i < strs.length ; i ++) {
            array.put(strs[i]);
        }
        String content = array.toString();
        settings.edit().putString(KEY_GAME_NOTIFICATION, content).commit();
    }

    /**
     * Returns an empty array both when nothing was saved, since the default is [], and when the
     * stored text is not a JSON array.
     */
    public static String[] getGameNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        String content = settings.getString(KEY_GAME_NOTIFICATION, "[]");
        try {
            JSONArray array = new JSONArray(content);
            String[] result = new String[array.length()];
            for(int i = 0; i < result.length; i ++) {
                result[i] = array.getString(i);
            }
            return result;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    /**
     * Each string must be a JSON object with body and rtc_milliseconds, a wall-clock time in
     * milliseconds. A missing key or bad JSON throws JSONException, which ends the method before
     * any alarm is set.
     */
    public static void setGameNotification(Context context, String[] strs) {
       try {
           AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

           String pushbody = "";
           long curstamp = System.currentTimeMillis();
           long pushstamp = -1;
           // pick the earliest notification that is still in the future
           for(int i = 0; i < strs.length; i ++) {
               JSONObject object = new JSONObject(strs[i]);
               String body = object.getString("body");
               long stamp = object.getLong("rtc_milliseconds");
               // Keeps the smallest stamp later than now: with now 1000 and stamps 500, 3000,
               // 2000, the 500 is skipped, 3000 is taken, then 2000 replaces it.
               if(stamp > curstamp && (pushstamp == -1 || pushstamp > stamp)) {
                   pushbody = body;
                   pushstamp = stamp;
               }
           }
           // With no future entry, any alarm already set stays as it was.
           if(pushstamp == -1) {
               return;
           }
           
           String packageName = context.getPackageName();
           Intent i = new Intent();
           i.setClassName(packageName, "NotificationReceiver");
           // setClass replaces the component set on the line before, so the target is
           // NotificationReceiver in this package.
           i.setClass(context, NotificationReceiver.class);
           i.setAction("com.sdk.platform.NotificationReceiver.ACTION_MESSAGE");
           i.putExtra("body", pushbody);
           // The same request code and an intent equal in action and component mean each call
           // updates the one existing PendingIntent, and setting an alarm with it replaces the
           // earlier alarm, so only one is pending at a time.
           PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
           // From M the alarm may fire while the device idles; from KitKat plain set is inexact,
           // so setExact keeps the time; older releases fire on time with set.
           if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                       pushstamp, pi);
           }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
               am.setExact(AlarmManager.RTC_WAKEUP,
                       pushstamp, pi);
           } else {
               am.set(AlarmManager.RTC_WAKEUP,
                       pushstamp, pi);
           }
       } catch (JSONException e) {
           e.printStackTrace();
       }
    }

    /**
     * Intent matching ignores extras, so this intent, with the same action, component and request
     * code as in setGameNotification, finds that PendingIntent and cancels its alarm.
     */
    public static void cancelAllPushNotifications(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.sdk.platform.NotificationReceiver.ACTION_MESSAGE", null, context, NotificationReceiver.class);

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        // Also removes shown notifications and empties the text cache.
        cancelNotification(context);
    }

}
