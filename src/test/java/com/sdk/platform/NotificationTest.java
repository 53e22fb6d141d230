/*
 * Checks two notification paths. Local notifications are scheduled as exact alarms for
 * PlatformNotifyReceiver by Platform and PlatformAlarmManager, while game notifications are kept
 * as JSON entries by GameNotificationManager and scheduled for NotificationReceiver. Tests find
 * the scheduled alarm by its receiver class and fire it themselves once the wall clock passes its
 * trigger time. They then read the posted notification from the notification manager shadow.
 * LifecycleTest reuses the static helpers.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private MainUnityActivity activity;

    @Before
    public void reset() {
        // Each test starts in the background with no saved game entries and exact alarms allowed,
        // because the receivers show nothing while hasFocus is true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Platform.isPopRestartGame = false;
        Platform.pushNotifyTitle = null;
        Platform.pushNotifyText = null;
        activity = Host.start().get();
        GameNotificationManager.saveGameNotification(activity, new String[0]);
        Platform.hasFocus = false;
    }

    // ---- local notifications

    @Test
    public void localNotificationFiresInBackground() {
        long at = System.currentTimeMillis() + 300;
        // Arguments are title, body, id, trigger time in milliseconds and repeat interval, all as
        // strings; a repeat of "0" fires once.
        Platform.addLocalNotification("Title", "Come back", "7", "" + at, "0");
        ScheduledAlarm alarm = only(PlatformNotifyReceiver.class);
        assertEquals(at, alarm.triggerAtTime);
        // The schedule is stored as id,title,body,time,repeat under notification_<id>, so for id 7
        // the key is notification_7.
        assertEquals("7,Title,Come back," + at + ",0", localPrefs().getString("notification_7", null));

        fire(alarm);
        assertEquals("Come back", text(notifications().getNotification(7)));
    }

    @Test
    public void pastTimeOrNoExactAlarmPermissionSetsNothing() {
        // A trigger time in the past schedules and stores nothing, and so does any time while
        // exact alarms may not be scheduled.
        Platform.addLocalNotification("T", "Past", "8", "" + (System.currentTimeMillis() - 1000), "0");
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Platform.addLocalNotification("T", "No permission", "9", "" + (System.currentTimeMillis() + 60000), "0");
        Host.runFor(10);
        assertTrue(alarms(PlatformNotifyReceiver.class).isEmpty());
        assertFalse(localPrefs().contains("notification_8") || localPrefs().contains("notification_9"));
    }

    @Test
    public void repeatingOneIsSetAgainAndCancelled() {
        long at = System.currentTimeMillis() + 300;
        // The repeat is in seconds: firing at `at` with repeat 60 sets the next alarm to at +
        // 60000 ms, even though nothing is shown in focus.
        Platform.addLocalNotification("T", "Daily", "5", "" + at, "60");
        Platform.hasFocus = true;
        fire(only(PlatformNotifyReceiver.class));
        assertNull("nothing shows in focus", notifications().getNotification(5));
        assertEquals(at + 60000, only(PlatformNotifyReceiver.class).triggerAtTime);

        // Cancelling by the same string id removes the pending repeat.
        Platform.cancelLocalNotification("5");
        Host.runFor(10);
        assertTrue(alarms(PlatformNotifyReceiver.class).isEmpty());
    }

    @Test
    public void alarmWithoutTimeGoesNowAndShownOneHasAChannel() {
        // A null time means fire now, so the trigger is not later than the current time.
        PlatformAlarmManager.addLocalNotify(activity, "T", "Now", 6, null, 0L);
        assertTrue(only(PlatformNotifyReceiver.class).triggerAtTime <= System.currentTimeMillis());

        PlatformAlarmManager.showNotification(activity, 3, "Title", "Shown");
        // Shown notifications are posted on the app_notice_1 channel.
        assertEquals("app_notice_1", notifications().getNotification(3).getChannelId());
    }

    @Test
    public void notifySettingIsCheckedAndOpened() {
        // Follows the notification manager's enabled flag; opening the setting starts this
        // package's app details screen.
        assertTrue(Platform.checkNotifySetting());
        notifications().setNotificationsEnabled(false);
        assertFalse(Platform.checkNotifySetting());

        Platform.openNotifySetting();
        Host.runFor(10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void updateFinishedNotifiesOnlyInBackground() {
        Platform.hasFocus = true;
        // In focus no alarm is set at all; in the background one is set, and it shows the fixed
        // update text under id 2090.
        Platform.CppAddNotificationForUpdateFinish();
        Host.runFor(10);
        assertTrue(alarms(PlatformNotifyReceiver.class).isEmpty());

        Platform.hasFocus = false;
        Platform.CppAddNotificationForUpdateFinish();
        fire(only(PlatformNotifyReceiver.class));
        assertEquals("Tap to play the updated version.", text(notifications().getNotification(2090)));
    }

    // ---- game notifications

    @Test
    public void gameNotificationFiresForEarliestFutureEntry() {
        long now = System.currentTimeMillis();
        // Of three entries, the past one is ignored and the earliest future one, now + 300, is
        // scheduled first; after it fires, the alarm moves to the next entry, now + 60000.
        GameNotificationManager.saveGameNotification(activity, new String[] {
                entry("Later", now + 60000), entry("Soon", now + 300), entry("Gone", now - 1000)});
        // Feeds back what getGameNotification read, so this also checks that saved entries survive
        // the round trip.
        GameNotificationManager.setGameNotification(activity, GameNotificationManager.getGameNotification(activity));
        ScheduledAlarm alarm = only(NotificationReceiver.class);
        assertEquals(now + 300, alarm.triggerAtTime);

        fire(alarm);
        assertEquals("Soon", text(notifications().getNotification(0)));
        assertEquals(now + 60000, only(NotificationReceiver.class).triggerAtTime);
    }

    @Test
    public void shownTextsAccumulateUntilDismissedAndNeverInFocus() throws Exception {
        message("First");
        message("Second");
        // Game messages share id 0, and their texts stack newest first, joined by newlines.
        Notification shown = notifications().getNotification(0);
        assertEquals("Second\nFirst", text(shown));

        // The delete intent, sent when the user dismisses the notification, clears the stack, so
        // the next message starts a new one.
        shown.deleteIntent.send();
        Host.runFor(10);
        assertTrue(notifications().getAllNotifications().isEmpty());
        message("Third");
        assertEquals("Third", text(notifications().getNotification(0)));

        // A message arriving in focus is dropped, so the shown text stays Third.
        Platform.hasFocus = true;
        message("Fourth");
        assertEquals("Third", text(notifications().getNotification(0)));
    }

    @Test
    public void malformedEntrySetsNothing() {
        long later = System.currentTimeMillis() + 60000;
        // One bad entry, whether missing rtc_milliseconds or not JSON, stops the whole array from
        // scheduling, wherever it sits.
        GameNotificationManager.setGameNotification(activity, new String[] {entry("Ok", later), "{\"body\":\"no time\"}"});
        GameNotificationManager.setGameNotification(activity, new String[] {"not json", entry("Ok", later)});
        assertTrue(alarms(NotificationReceiver.class).isEmpty());
    }

    // ---- helpers

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Matches alarms by the component class of the intent saved in their PendingIntent, so alarms
     * for other receivers are ignored.
     */
    static List<ScheduledAlarm> alarms(Class<?> receiver) {
        Application app = RuntimeEnvironment.getApplication();
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /**
     * Runs the looper first so alarms set through posted work are counted, then requires exactly
     * one.
     */
    static ScheduledAlarm only(Class<?> receiver) {
        Host.runFor(10);
        List<ScheduledAlarm> found = alarms(receiver);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Waits for the alarm's time, then lets it go off as AlarmManager does. */
    static void fire(ScheduledAlarm alarm) {
        // Loops on the real clock, which Host.runFor moves forward by sleeping, until the trigger
        // time has passed, so the receiver runs after its trigger as it would with a real alarm.
        while (System.currentTimeMillis() <= alarm.triggerAtTime) {
            Host.runFor(20);
        }
        try {
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Host.runFor(10);
    }

    /**
     * EXTRA_TEXT holds the body, or the stacked texts for game messages.
     */
    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String entry(String body, long millis) {
        // The body is pasted in unescaped, so bodies passed here must not contain quotes or
        // backslashes.
        return "{\"body\":\"" + body + "\",\"rtc_milliseconds\":" + millis + "}";
    }

    private void message(String body) {
        // An explicit broadcast to NotificationReceiver with ACTION_MESSAGE, carrying the body in
        // DATA_BODY.
        activity.sendBroadcast(new Intent(NotificationReceiver.ACTION_MESSAGE)
                .setClass(activity, NotificationReceiver.class).putExtra(NotificationReceiver.DATA_BODY, body));
        Host.runFor(10);
    }

    private SharedPreferences localPrefs() {
        return activity.getSharedPreferences(PlatformAlarmManager.KEY_SHARED_PREFS_SETTING, Context.MODE_PRIVATE);
    }
}
