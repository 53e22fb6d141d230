/*
 * Starts the app as Android would and checks that it is ready for the game. The manifest's
 * application class is used, the activity is initialised and registered with UnityPlayer, and the
 * build flags are all off. The game also receives a YES or NO answer to its notification check.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromTheManifestAndReportsToTheGame() {
        ActivityController<MainUnityActivity> controller = Host.start();
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof MainApplication);
        assertTrue(controller.get().isInited);
        assertEquals(controller.get(), UnityPlayer.currentActivity);
        assertFalse(Platform.isAppForAmazon || Platform.is50mClient || Platform.isHD);
        assertNotNull(Platform.getWritablePath());
        assertEquals("0", Platform.getVariableToNative());
        String answer = Host.awaitMessage("OnCheckNotification");
        assertTrue(answer.equals("YES") || answer.equals("NO"));
    }
}
