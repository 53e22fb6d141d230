/*
 * Turns each battery broadcast's level and scale into a percentage kept in Platform.batteryLevel.
 */
package com.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps Platform.batteryLevel, in percent, from the ACTION_BATTERY_CHANGED broadcasts.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing extra reads as -1 and a zero scale would divide by zero; either case leaves
        // the last value. Level 30 of scale 200 gives 3000 / 200 = 15.
        if (level >= 0 && scale > 0) {
            Platform.batteryLevel = level * 100 / scale;
        }
    }
}
