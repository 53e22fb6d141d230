/*
 * Handles notification broadcasts: the message action shows a notification built from the "body"
 * extra, the delete action cancels it, and boot completion triggers nothing of its own. After
 * every action, unknown ones included, the stored game notification setting is read back and
 * applied again through GameNotificationManager.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    static final String TAG = "cw_platformsdk";

    public static final String ACTION_MESSAGE = "com.sdk.platform.NotificationReceiver.ACTION_MESSAGE";
    public static final String ACTION_DELETE = "com.sdk.platform.NotificationReceiver.ACTION_DELETE";
    public static final String DATA_BODY = "body";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "NotificationReceiver onReceive action =" + action);

        if (ACTION_MESSAGE.equals(action)) {
            String body = intent.getStringExtra(DATA_BODY);
            Log.d(TAG, "NotificationReceiver onReceive body =" + body);
            GameNotificationManager.showNotification(context,0,body);
        } else if (ACTION_DELETE.equals(action)) {
            GameNotificationManager.cancelNotification(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
        }

        // Runs for every action, so after boot this reapplication is the only work done.
        GameNotificationManager.setGameNotification(context, GameNotificationManager.getGameNotification(context));
    }
}
