/*
 * Schedules local notifications as exact AlarmManager broadcasts to PlatformNotifyReceiver, and
 * saves each scheduled one as a comma-joined string in a private SharedPreferences file. Alarms
 * are told apart only by the PendingIntent request code, which is the notification id. Scheduling
 * an id again replaces its alarm, and cancelNotification must rebuild the same Intent to match it.
 * showNotification posts the visible notification, and the remaining static helpers read or clear
 * the saved records and check or open the app's notification settings.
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
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PlatformAlarmManager {

    static final String TAG = "cw_platformsdk";

    /**
     * Name of the SharedPreferences file that holds one record per scheduled notification.
     */
    public static final String KEY_SHARED_PREFS_SETTING = "pref_notification_setting";
    /**
     * Key prefix. saveLocalNotification writes the same literal, so keys look like
     * "notification_7".
     */
    public static final String KEY_NOTIFICATION_PARAMS = "notification_";

    private static int nid = 1;
    static final int NOTIFY_COUNT = 10;

    private static String[] notifyTitleArr = new String[NOTIFY_COUNT];
    private static String[] notifyTextArr = new String[NOTIFY_COUNT];
    private static int[] notifyIdArr = new int[NOTIFY_COUNT];
    //目前我们预先分配10个空间保存推送的通知, 通知的id。主题。内容
    //如果同时进行多个推送，则我们覆盖旧有的推送
    public static Map<String,Integer> sharedPrefeArrayMap = new HashMap<String,Integer>();

    private static int getNotifyIndex(String subject, String txt) {
        for(int i=0; i<NOTIFY_COUNT; i ++) {
            if(notifyIdArr[i] == 0) return i; //未使用过的放在前面，使用了的放在后面
            if(notifyTitleArr[i] == subject && notifyTextArr[i] == txt) return i; //如果有一样的
        }
        //没有相同的，用第一个
        return 0;
    }
    private static void saveNotifyId(int id, String subject, String txt,NotificationManager mNotificationManager) {
        int i = getNotifyIndex(subject, txt);
        if(notifyIdArr[i] > 0) {
            mNotificationManager.cancel(notifyIdArr[i]); //如果曾经推过通知，那么将其cancel掉
        }
        notifyIdArr[i] = id;
        notifyTitleArr[i] = subject;
        notifyTextArr[i] = txt;
    }

    /**
     * triggerAt is epoch milliseconds, null for now. A past time is dropped, and so is any alarm on
     * API 31+ without exact-alarm permission; neither schedules nor saves anything. A
     * repeatedInterval of 0 means a one-shot alarm.
     */
    public static void addLocalNotify(Context context, String title, String desc, Integer id, Long triggerAt, Long repeatedInterval) {

        LogToConsole("PlatformAlarmManager addLocalNotify start a new alarm title:" + title);

        // A triggerAt earlier than this moment is dropped with only a log entry.
        long currentMills = System.currentTimeMillis();
        if(triggerAt != null && triggerAt < currentMills){
            LogToConsole("triggerAt < currentMills");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 31 and above, exact alarms need the user's permission. Without it, nothing is
        // scheduled or saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            LogToConsole("No permission for Exact Alarms!");
            return;
        }

        // A null triggerAt means fire now.
        long time = triggerAt == null ? System.currentTimeMillis() : triggerAt;

        Intent alarmIntent = new Intent("com.sdk.platform.PlatformNotifyReceiver", null, context, PlatformNotifyReceiver.class); //对应AlarmManager
        alarmIntent.setPackage(context.getPackageName()); //支持8.0后匿名broadcast
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("desc", desc);
        bundle.putInt("id", id);
        // Repeating alarms also carry their start time and interval in the extras. A one-shot
        // alarm carries only title, desc and id. This line unboxes repeatedInterval, so a null
        // value throws.
        if (repeatedInterval != 0) {
            bundle.putLong("triggerAt", time);
            bundle.putLong("interval", repeatedInterval);
        }
        alarmIntent.putExtras(bundle);
        //为了能够取消多个闹钟我们要使用不同的id来区分每个PendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The API 23 call also fires in Doze. API 19 to 22 use setExact, and older versions use
        // set, which the system may deliver late.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) //Api23软件的自动的一种闹钟定时优化就是MODE_ALLOW_WHILE_IDLE。允许在低功耗模式下执行并且可能会有些延迟(mms级别）
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        // Saves the resolved time rather than the raw argument, so a "now" alarm is stored with a
        // concrete timestamp.
        saveLocalNotification(context,title, desc, id, time, repeatedInterval);

        // The interval and wait are logged in hours. For example, a repeat of 86400000 ms prints
        // as 24.00 h.
        LogToConsole(String.format("[Notification] ADD Id: %d, {%s, %s}, {trigger: %d, repeat: %.2f h, waitFor: %.2f h}", id, title, desc, (int)(time/1000.0f), (repeatedInterval/3600000f), (time - currentMills)/3600000f));

    }

    public static void showNotification(Context context, int id, String title, String desc) {

        // Notification Manger
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification shares request code 0 and opens MainUnityActivity.
        // FLAG_UPDATE_CURRENT makes them all reuse one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainUnityActivity.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long current_time = System.currentTimeMillis();

        // A null or empty title falls back to the app's label.
        if (title == null || title.length() == 0){
            title = getApplicationName(context);
        }

        Notification.Builder builder = new Notification.Builder(context);
        // From Android 8.0 a notification without a channel is dropped; this is the channel
        // GameNotificationManager posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("app_notice_1", "APP", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("app_notice_1");
        }
        builder.setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(pendingIntent)
                .setWhen(current_time)
                .setTicker(desc) //第一次提示消息的时候显示在通知栏上
                .setAutoCancel(true) //点击后通知自动消失
                .setDefaults(Notification.DEFAULT_ALL); // 向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
        //多个属性。
        Notification notification = builder.build();

        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        mNotificationManager.notify(id, notification);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label is a literal string, so the non-localized label is used in
        // that case.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    /**
     * 保存本地通知信息
     * @param context 上下文
     * @param title 通知标题
     * @param desc 通知内容
     * @param id 通知id
     * @param triggerAt 触发时间戳
     * @param repeatedInterval 重复间隔时间
     */
    public static void saveLocalNotification(Context context,String title, String desc, int id, Long triggerAt, Long repeatedInterval){
        SharedPreferences pref = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=pref.edit();
        //id,title,desc,triggerAt,repeatedInterval
        String sharedPrefStr = id + "," + title + "," + desc + "," + triggerAt+","+repeatedInterval;
        // Keyed by id, so saving the same id again overwrites the earlier record. commit writes
        // synchronously before returning.
        edit.putString("notification_"+id,sharedPrefStr);
        //保存
        edit.commit();

        // This in-memory map is not cleared by clearPrefes or cancelNotification.
        sharedPrefeArrayMap.put("notification_"+id,id);
    }
    /**
     * 获取所有的本地通知
     */
    public static ArrayList<String> getLocalNotification(Context context){
        SharedPreferences sp = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
        Map<String, ?> stringMap = sp.getAll();
        ArrayList<String> strList = new ArrayList<String>();
        // The cast holds because saveLocalNotification stores only strings. getAll returns the
        // values in no particular order.
        for (String str : (Collection<String>)stringMap.values()) {
            LogToConsole("save config："+str);//保存的字符串
            strList.add(str);
        }
        return strList;
    }
    /**
     * 清除所有本地通知
     */
    public static void clearPrefes(Context context){
        SharedPreferences sp = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=sp.edit();
        // Removes only the saved records. Alarms already scheduled still fire.
        edit.clear(); //clear all data
        edit.commit();
    }
    /**
     * 打印本地保存的信息
     */
    public static void printPrefs(Context context){
        SharedPreferences sp = context.getSharedPreferences(KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
        for (String str : (Collection<String>)sp.getAll().values()) {
            Log.d(TAG, str);
        }
    }

    /**
     * 移除本地通知信息
     */
    public static void cancelNotification(Context context,int id) {
        LogToConsole("Cancel Local Push Id = " + id);
        // Must match the Intent built in addLocalNotify: same action, component, package and
        // request code. Extras are not part of PendingIntent matching, so an empty Intent still
        // finds the alarm. The saved preference record is left in place.
        Intent alarmIntent = new Intent("com.sdk.platform.PlatformNotifyReceiver", null, context, PlatformNotifyReceiver.class);
        alarmIntent.setPackage(context.getPackageName()); //支持8.0后匿名broadcast
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null)
        {
            alarmManager.cancel(pendingIntent);
        }
        else
        {
            LogToConsole("Cancel Failed! Can not find the Alarm");
        }
    }

    public static boolean IsOpenNotify(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Reflects the user's app-level notification switch.
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public static void openNotifySetting(Context context) {
        // API 21 and above open the app's notification page. The two extras name the app for that
        // settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(intent);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    public static void LogToConsole(String msg){
            Log.d(TAG, msg);
    }
}
