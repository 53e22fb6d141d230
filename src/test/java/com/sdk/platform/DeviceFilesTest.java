/*
 * Checks Google Play sign-in, the choice and removal of OBB files, and backup notification against
 * Robolectric's shadow account, storage and backup services. setUp and tearDown clear ObbHelper's
 * static fields and empty the OBB directory, so one test's files or chosen OBB do not carry into
 * the next. obb and jsonFileList create the files the app looks for.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.backup.BackupManager;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5, 6 and 7: Google Play sign-in, OBB files, backup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    private File obbDir;

    @Before
    public void setUp() {
        resetObb();
        // Registers an external storage directory before getObbDir is asked for its path.
        ShadowEnvironment.addExternalDir("sdcard");
        obbDir = RuntimeEnvironment.getApplication().getObbDir();
        deleteObbFiles();
    }

    @After
    public void tearDown() {
        // The flag is a static of Platform, so it is reset here for later tests.
        Platform.is50mClient = false;
        deleteObbFiles();
        resetObb();
    }

    private static void resetObb() {
        ObbHelper.setUsingObb(false);
        ReflectionHelpers.setStaticField(ObbHelper.class, "mObbFileName", null);
        ReflectionHelpers.setStaticField(ObbHelper.class, "mObbZipFile", null);
    }

    private void deleteObbFiles() {
        File[] files = obbDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private File obb(int version) throws Exception {
        // The file is named main.<version>.com.sdk.platform.obb.
        File file = new File(obbDir, "main." + version + ".com.sdk.platform.obb");
        assertTrue(file.createNewFile());
        return file;
    }

    private static File jsonFileList() throws Exception {
        // The file list sits in the app's data folder on external storage; its parent folders are
        // created first.
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.sdk.platform/fileList4.json");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void googlePlaySignInSendsTheAccountAndToken() {
        Application app = RuntimeEnvironment.getApplication();
        Host.start();
        Platform.loginGooglePlay();
        // With no account on the device, the game gets "|", with both halves empty.
        assertEquals("|", Host.awaitMessage("OnGooglePlayLogin"));

        UnityPlayer.clearSentMessages();
        Account account = new Account("player@example.com", "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        Platform.loginGooglePlay();
        // An account with no token set fails the same way.
        assertEquals("|", Host.awaitMessage("OnGooglePlayLogin"));

        UnityPlayer.clearSentMessages();
        accounts.setAuthToken(account, "oauth2:profile", "tok-123");
        Platform.loginGooglePlay();
        // With a token, the game gets the account name and the token joined by |.
        assertEquals("player@example.com|tok-123", Host.awaitMessage("OnGooglePlayLogin"));
    }

    @Test
    public void startHandsTheNewestObbToNative() throws Exception {
        // 95 and 120 differ in digit count, so only a numeric comparison picks 120; compared as
        // text, 95 would sort higher.
        obb(95);
        obb(120);
        Host.start();
        assertEquals("120", Platform.appDataVersion());
        assertTrue(ObbHelper.isUsingObb());
        assertEquals(new File(obbDir, "main.120.com.sdk.platform.obb").getPath(), ObbHelper.getObbFileName());
    }

    @Test
    public void fiftyMegClientDeletesObbFilesAndThenTheFileList() throws Exception {
        MainUnityActivity activity = Host.start().get();
        File json = jsonFileList();
        Platform.is50mClient = true;
        Platform.init(activity, activity);
        // With no OBB file to delete, the file list is kept.
        assertTrue("no obb deleted: the file list stays", json.exists());

        File old = obb(95);
        File newest = obb(120);
        Platform.init(activity, activity);
        // Once OBB files exist, init with is50mClient set deletes all of them and then the file
        // list, and reports data version 0.
        assertFalse(old.exists() || newest.exists());
        assertFalse(json.exists());
        assertEquals("0", Platform.appDataVersion());
    }

    @Test
    public void notifyBackupTellsTheBackupManager() {
        Application app = RuntimeEnvironment.getApplication();
        Host.start();
        // Nothing is marked changed before the call, so the true afterwards comes from
        // notifyBackup.
        assertFalse(shadowOf(new BackupManager(app)).isDataChanged());
        UnityActivity.notifyBackup();
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
    }
}
