/*
 * Checks what the platform layer does for the game through Android UI and intents: alert dialogs
 * and their button callbacks, and the restart flow that schedules a relaunch alarm and kills the
 * process. It also covers the mail, share, clipboard, browser, package installer, immersive mode
 * and rating paths. Each test calls a static Platform or activity method, runs the looper, then
 * reads back the newest alert dialog or the next intent the activity started. This works only
 * because setUp clears the dialog, killed-process and review records and drains intents left over
 * from startup, so "latest" and "next" see only what the test body caused.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1 and 2: dialogs and restart; mail, share, clipboard, URL, APK, full screen, rate. */
@RunWith(RobolectricTestRunner.class)
public class DialogIntentTest {
    private MainUnityActivity activity;

    /**
     * Robolectric shadows and ReviewManagerFactory keep records in statics that outlive one test,
     * so those are reset before the activity is started.
     */
    @Before
    public void setUp() {
        ShadowAlertDialog.reset();
        ShadowProcess.clearKilledProcesses();
        ReviewManagerFactory.reset();
        activity = Host.start().get();
        Host.runFor(10);
        // Pops every intent the activity started while launching, so nextStarted returns only
        // intents caused by the test body; the call in the loop condition does the popping, which
        // is why the body is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /**
     * Runs the looper first because the dialog is shown through posted work; getLatestAlertDialog
     * keeps returning the same object until a newer dialog shows.
     */
    private AlertDialog latestDialog() {
        Host.runFor(10);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the real button view so the dialog's listener runs, then runs the looper so work it
     * posts, such as a started intent or an alarm, is done before any assertion.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.runFor(10);
    }

    /**
     * Returns and removes the oldest started intent not yet read, or null when nothing was
     * started; the rating test relies on the null.
     */
    private Intent nextStarted() {
        Host.runFor(10);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void confirmDialogButtonRunsTheCallback() {
        List<Integer> clicks = new ArrayList<>();
        // The callback receives the which value of the pressed button, so one click leaves exactly
        // [BUTTON_POSITIVE] in clicks.
        Platform.showConfirmDialog("Title", "Message", "Go", (dialog, which) -> clicks.add(which));
        AlertDialog dialog = latestDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);

        // The two-argument form takes no button label, yet the dialog still gets a positive button
        // reading OK.
        activity.showDialog("Plain", "Hello");
        dialog = latestDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void permissionMessageSecondButtonOpensTheAppSettings() {
        Platform.popupPermissionMessage("Allow it", "Settings", "android.permission.CAMERA");
        AlertDialog dialog = latestDialog();
        assertEquals("Allow it", shadowOf(dialog).getMessage().toString());
        // The permission message puts its settings action on the negative button, which opens this
        // package's app details screen.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.sdk.platform"), settings.getData());
    }

    @Test
    public void restartMessageOkRelaunchesAndKillsTheProcess() {
        Platform.popupRestartGameMessage("Restart now", "OK");
        AlertDialog dialog = latestDialog();
        assertEquals("Restart now", shadowOf(dialog).getMessage().toString());
        // Taken before the click, so it is a lower bound on when the relaunch was scheduled; the
        // alarm must go off at least one second after it.
        long before = System.currentTimeMillis();
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 1000);
        // The alarm's PendingIntent must target this activity and be an activity PendingIntent, so
        // firing it starts the game again once the process is gone.
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainUnityActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isActivity());
        // ShadowProcess only records the kill, and the test JVM keeps running, so the lines below
        // still execute.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Separate from the dialog: this path tells the game about the restart with a
        // notifyRestartGame message whose payload is empty.
        LoginJNI.runRestartGame();
        assertEquals("", Host.awaitMessage("notifyRestartGame"));
    }

    @Test
    public void reportIssueMailCarriesTheDeviceReport() {
        // Arguments are category, game version, player id, server id and player name, in that
        // order, as the body lines below show.
        Platform.sendMailReportIssue("Lost Account", "3.1.4", "p42", "s7", "Hero");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@studio.example"), mail.getData());
        assertEquals("Platform Game Lost Account", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Please Give us the following information"));
        // Only the Lost Account category adds the line asking for the exact account name; the Bug
        // mail below must not have it.
        assertTrue(body, body.contains("\nExact name of account:"));
        // Matching with a leading newline checks both the text and that it starts its own line;
        // App Version comes from the package, not from the arguments, and Resolution is checked
        // only as a label.
        for (String line : new String[] {"Game: Platform Game", "Version: 3.1.4", "App Version: 1.0 (1)",
                "PlayerID: p42", "ServerID: s7", "PlayerName: Hero", "Category: Lost Account", "Resolution: "}) {
            assertTrue(line + " in " + body, body.contains("\n" + line));
        }

        Platform.sendMailReportIssue("Bug", "3.1.4", "p42", "s7", "Hero");
        body = nextStarted().getStringExtra(Intent.EXTRA_TEXT);
        assertFalse(body, body.contains("Exact name of account"));
        assertTrue(body, body.contains("\nCategory: Bug"));
    }

    @Test
    public void shareClipboardUrlApkAndFullScreen() throws Exception {
        // An empty path means text only: the chooser wraps an ACTION_SEND of text/plain with no
        // stream extra.
        Platform.shareMsg("Share via", "Subject", "Text", "");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        File image = new File(activity.getCacheDir(), "shot.jpg");
        // Also accepts the file already existing, because createNewFile returns false in that
        // case.
        assertTrue(image.createNewFile() || image.isFile());
        Platform.shareMsg("Share via", "Subject", "Text", image.getAbsolutePath());
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        // A non-empty path is shared as an image through a content URI from the app's FileProvider
        // authority, not as a raw file path.
        assertEquals(FileProvider.getUriForFile(activity, "com.sdk.platform.fileprovider", image),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        Platform.CopyTextToClipboard("copied text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Platform.doOpenURL("https://example.com/page");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/page"), view.getData());

        File apk = new File(Platform.getWritablePath(), "update.apk");
        // The installer intent gets a content URI from the same FileProvider and the read-grant
        // flag, so the installer can open a file private to the app.
        Platform.InstallAPK(apk.getPath());
        Intent install = nextStarted();
        assertEquals(FileProvider.getUriForFile(activity, "com.sdk.platform.fileprovider", apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", install.getType());

        Platform.fullScreen();
        // Only the three immersive bits are masked out and compared, so other visibility bits the
        // window may carry don't fail the test.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    @Test
    public void rateAppUsesTheReviewFlowElseTheStorePage() {
        // With a review available, the in-app review flow launches once and no intent is started.
        ReviewManagerFactory.setReviewAvailable(true);
        Platform.OnRateApp();
        assertNull(nextStarted());
        assertEquals(1, ReviewManagerFactory.getLaunchCount());

        // The launch count is not reset between the two calls, so its staying at 1 proves the
        // fallback did not try the review flow again and opened the store page for this package
        // instead.
        ReviewManagerFactory.setReviewAvailable(false);
        Platform.OnRateApp();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.sdk.platform"), store.getData());
        assertEquals(1, ReviewManagerFactory.getLaunchCount());
    }
}
