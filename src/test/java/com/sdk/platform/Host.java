/*
 * Test helper that restores the app's static state and starts MainUnityActivity through the full
 * create-to-resume lifecycle. It also advances both real and looper time, so background threads
 * and posted work can run. Tests read what the app sent to the game from UnityPlayer's
 * sent-message list, through awaitMessage.
 */
package com.sdk.platform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and waits for what it sends to the game. */
final class Host {
    private Host() {
    }

    static ActivityController<MainUnityActivity> start() {
        // These statics outlive one test, so each start begins from the same values; clearing
        // _instanceGoogle drops the payment manager an earlier test built.
        UnityPlayer.clearSentMessages();
        LoginDataStorage.reset();
        LoginDataStorage.loginResponse = "";
        PaymentManager._instanceGoogle = null;
        Platform.pixelDomain = "";
        // FileProvider keeps the roots it read first, in an earlier test's folders: read them anew
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainUnityActivity.class).setup();
    }

    /** Runs the main looper, and lets background work run, until the game got that message. */
    static String awaitMessage(String method) {
        // Messages have the form KernelEvent.<method>: <payload>, and the first match in the list
        // wins, so callers clear the list when the same method may already have been sent.
        String prefix = "KernelEvent." + method + ": ";
        // At most 100 rounds of 100 ms, about ten seconds, before failing with everything the game
        // did receive.
        for (int step = 0; step < 100; step++) {
            for (String message : UnityPlayer.getSentMessages()) {
                if (message.startsWith(prefix)) {
                    return message.substring(prefix.length());
                }
            }
            runFor(100);
        }
        throw new AssertionError("the game never got " + method + "; it got " + UnityPlayer.getSentMessages());
    }

    static void runFor(long millis) {
        try {
            // The real sleep lets executor and network threads make progress and moves
            // System.currentTimeMillis forward; idleFor then advances the main looper's clock by
            // the same amount and runs whatever became due.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
