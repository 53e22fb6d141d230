/*
 * Receives alarm broadcasts for local notifications, shows each one through
 * GameNotificationManager and, for repeating ones, moves the trigger time past now and schedules
 * the next alarm through PlatformAlarmManager. The notification id, title, desc, interval and
 * triggerAt values travel as Intent extras under the KEY_ constants, so whoever schedules the
 * alarm must use the same keys.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PlatformNotifyReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFICATION_STRING = "com.sdk.platform.PlatformNotifyReceiver";
    static final String TAG = "cw_platformsdk";

    public static final String KEY_NOTIFICATION_ID_STRING = "id";
    public static final String KEY_TITLE_STRING = "title";
    public static final String KEY_DESC_STRING = "desc";
    public static final String KEY_INTERVAL_STRING = "interval";
    public static final String KEY_TRIGGER_TIME_STRING = "triggerAt";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogToConsole("PlatformNotifyReceiver Receive a message!");
        if(intent == null) {
            LogToConsole("Error:intent is null");
            return;
        }

        Bundle bundle = intent.getExtras();
        // A user-present broadcast may arrive without extras, so it is let through here. Any other
        // action without extras stops, which means the bundle below is never null.
        if(bundle == null && !Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            LogToConsole("Error:bundle is null");
            return;
        }

        String action = intent.getAction();
        if(action == null) {
            return;
        }

        if (action.equals(ACTION_NOTIFICATION_STRING)) {
            LogToConsole("|||||||||||||||||||||||||||" + context.getPackageName() + "==" + action);
            // 通知本体信息
            int id = bundle.getInt(KEY_NOTIFICATION_ID_STRING);
            String title = bundle.getString(KEY_TITLE_STRING);
            String desc = bundle.getString(KEY_DESC_STRING);

            // 周期和推送时间  -- locale time
            Long interval = bundle.getLong(KEY_INTERVAL_STRING, 0);
            Long triggerAt = bundle.getLong(KEY_TRIGGER_TIME_STRING, 0);

            Long currentAt = System.currentTimeMillis();

            GameNotificationManager.showNotification(context, id, desc);

            // The log shows the trigger time in seconds, the repeat period in hours and how many
            // minutes the alarm fired after triggerAt.
            LogToConsole(String.format("[Notification] SHOW -> Id: %d, {%s, %s}, {trigger: %d, repeat: %.2f h, delayed: %.2f m}",
                    id, title, desc, (int)(triggerAt / 1000.0f), interval / 3600000.0f, (currentAt - triggerAt) / (60.0f * 1000)));

            if (interval != 0) { // Repeat
                // 计算下次通知的时间 -- locale time
                while (interval > 1000 && triggerAt < currentAt) {
                    triggerAt += interval;
                }
                LogToConsole(String.format("[Notification] NEXT -> Id: %d, trigger: %d", id, (int)(triggerAt / 1000.0f)));
                PlatformAlarmManager.addLocalNotify(context, title, desc, id, triggerAt, interval);
            }
        } else if(Intent.ACTION_USER_PRESENT.equals(action)) {
            LogToConsole("unlock screen broadcast");
        }
    }

    public static void LogToConsole(String msg)
    {
        Log.d(TAG, msg);
    }
}
