/*
 * Drives MainUnityActivity through its lifecycle and checks what it reports to the game and to
 * Android. That covers the notification check and the POST_NOTIFICATIONS request at start, the
 * permission answers, push launches, the focus flag, and the clean-up of alarms and notifications
 * on resume. Results are read either as KernelEvent messages through Host.awaitMessage or from
 * Platform statics. The @Before method resets those statics because they persist between tests.
 */
package com.sdk.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    @Before
    public void reset() {
        Platform.hasFocus = true;
        Platform.PushData = "";
        Platform.arrCachedPixel.clear();
    }

    @Test
    public void startReportsNotificationsAndAsksPermission() {
        MainUnityActivity activity = Host.start().get();
        // Notifications are enabled by default here, so the start reports YES and requests
        // POST_NOTIFICATIONS.
        assertEquals("YES", Host.awaitMessage("OnCheckNotification"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST}, request.requestedPermissions);

        // The answer is passed back under the request's own code; a grant is reported as
        // <permission>:OK.
        activity.onRequestPermissionsResult(request.requestCode, new String[] {POST}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(POST + ":OK", Host.awaitMessage("onCheckPermissionBack"));
    }

    @Test
    public void deniedOrEmptyAnswersAndNotificationsOff() {
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainUnityActivity activity = Host.start().get();
        assertEquals("NO", Host.awaitMessage("OnCheckNotification"));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Empty result arrays, which Android delivers when a request is interrupted, must send
        // nothing; a count of exactly 1 after both calls proves only the denial was reported, as
        // <permission>:NO.
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        activity.onRequestPermissionsResult(code, new String[] {POST}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, countMessages("onCheckPermissionBack"));
        assertEquals(POST + ":NO", Host.awaitMessage("onCheckPermissionBack"));

        // a granted permission answers at once, with no request
        UnityPlayer.clearSentMessages();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A permission already granted returns true at once and is still reported; the last
        // request staying POST_NOTIFICATIONS shows no new request was made.
        assertTrue(Platform.GetPermissionByParam(Manifest.permission.CAMERA));
        assertEquals(Manifest.permission.CAMERA + ":OK", Host.awaitMessage("onCheckPermissionBack"));
        assertArrayEquals(new String[] {POST}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void launchFromPushKeepsItsIdAndLogsThePixel() {
        Platform.pixelDomain = "";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainUnityActivity.class)
                .putExtra(GameNotificationManager.EXTRA_PUSH_ID, "push-42");
        // Built directly rather than through Host.start, so the launch intent can carry the push
        // id extra.
        ActivityController<MainUnityActivity> controller = Robolectric.buildActivity(MainUnityActivity.class, intent).setup();
        assertEquals("push-42", Platform.getPushNotifyData());
        // Pixel logging is asynchronous, so this polls for up to about five seconds (100 rounds of
        // 50 ms) before asserting.
        for (int i = 0; i < 100 && !Platform.arrCachedPixel.containsKey(Platform.Pixel_onFCMLaunch); i++) {
            Host.runFor(50);
        }
        assertTrue(Platform.arrCachedPixel.containsKey("NotificationOpened"));

        // back from the background, the launch is not a push launch again
        Platform.PushData = "";
        // PushData is cleared first, so an empty value after the restart shows the return from the
        // background did not take the push id from the launch intent a second time.
        controller.pause().stop().start();
        assertEquals("", Platform.getPushNotifyData());
    }

    @Test
    public void focusFollowsWindowAndLifecycle() {
        // Focus goes false on a window focus loss, or on a pause even while the window keeps
        // focus, and true again on resume; after a stop, start alone already sets it true, before
        // any resume.
        ActivityController<MainUnityActivity> controller = Host.start();
        assertTrue(Platform.hasFocus);
        controller.windowFocusChanged(false);
        assertFalse(Platform.hasFocus);
        controller.windowFocusChanged(true).pause();
        assertFalse(Platform.hasFocus);
        controller.resume();
        assertTrue(Platform.hasFocus);
        controller.pause().stop();
        assertFalse(Platform.hasFocus);
        controller.start();
        assertTrue(Platform.hasFocus);
    }

    @Test
    public void resumeCancelsGameAlarmAndShownNotifications() {
        ActivityController<MainUnityActivity> controller = Host.start();
        MainUnityActivity activity = controller.get();
        // Schedules the game notification alarm in the foreground; it must survive the stop
        // alongside a notification shown while stopped, so the resume below has both to cancel.
        GameNotificationManager.setGameNotification(activity, new String[] {
                "{\"body\":\"Come back\",\"rtc_milliseconds\":" + (System.currentTimeMillis() + 60000) + "}"});
        controller.pause().stop();
        GameNotificationManager.showNotification(activity, 0, "Shown");
        assertEquals(1, NotificationTest.alarms(NotificationReceiver.class).size());
        assertEquals(1, NotificationTest.notifications().getAllNotifications().size());

        // Coming back to the foreground cancels the NotificationReceiver alarm, removes every
        // shown notification and empties the stored notification text.
        controller.start().resume();
        assertTrue(NotificationTest.alarms(NotificationReceiver.class).isEmpty());
        assertTrue(NotificationTest.notifications().getAllNotifications().isEmpty());
        assertEquals("", GameNotificationManager.getNotificationTextCache(activity));
    }

    /**
     * Counts rather than awaits, so a repeated or missing message shows up; the short run first
     * delivers messages posted just before.
     */
    private static int countMessages(String event) {
        Host.runFor(10);
        int n = 0;
        for (String m : UnityPlayer.getSentMessages()) {
            if (m.startsWith("KernelEvent." + event + ": ")) {
                n++;
            }
        }
        return n;
    }
}
