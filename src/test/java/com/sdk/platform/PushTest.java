/*
 * Exercises PlatformFirebaseMessagingService and Platform's topic calls against the
 * FirebaseMessaging class on the test classpath. Tests reset it and read its token and subscribed
 * topics. Each test starts the host, clears hasFocus and builds the service through Robolectric.
 * Notifications are read through NotificationTest's helpers.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PlatformFirebaseMessagingService service;

    @Before
    public void reset() {
        FirebaseMessaging.reset();
        Host.start();
        // Tests expect a shown notification while this is false.
        Platform.hasFocus = false;
        service = Robolectric.buildService(PlatformFirebaseMessagingService.class).create().get();
    }

    @Test
    public void newTokenReachesGameAndMessageShows() {
        UnityPlayer.clearSentMessages();
        // The argument is ignored: the game gets the token read from getToken.
        service.onNewToken("ignored");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Host.awaitMessage("OnAPNSTokenResult"));

        service.onMessageReceived(new RemoteMessage("sender", null, new RemoteMessage.Notification("Title", "Your army is ready")));
        assertEquals("Your army is ready", NotificationTest.text(NotificationTest.notifications().getNotification(0)));
    }

    @Test
    public void loginSendsTheTokenAgain() {
        UnityPlayer.clearSentMessages();
        // Even a login with an empty url sends the current token to the game again.
        Platform.doLogin("", "", "", "", "1.0");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Host.awaitMessage("OnAPNSTokenResult"));
    }

    @Test
    public void dataOnlyMessageShowsNothing() {
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), null));
        assertTrue(NotificationTest.notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void topicIsSwitchedRememberedAndLeft() {
        Platform.SubscribePushTopic("news");
        Platform.SubscribePushTopic("sale");
        // Subscribing to a new topic leaves the previous one, so only "sale" stays.
        assertEquals(Set.of("sale"), FirebaseMessaging.getSubscribedTopics());

        FirebaseMessaging.reset();
        // After the reset, "sale" is still remembered by Platform, so subscribing to it again is
        // skipped.
        Platform.SubscribePushTopic("sale");
        assertTrue("the same topic again does nothing", FirebaseMessaging.getSubscribedTopics().isEmpty());

        Platform.SubscribePushTopic("news");
        // An empty topic leaves the current one without joining another.
        Platform.SubscribePushTopic("");
        assertTrue(FirebaseMessaging.getSubscribedTopics().isEmpty());
    }
}
