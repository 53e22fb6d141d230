/*
 * Handles Firebase Cloud Messaging callbacks. A new token triggers a fresh token fetch whose
 * result goes to Unity's "KernelEvent" object through "OnAPNSTokenResult". An incoming
 * notification payload is shown through GameNotificationManager, while a data payload is only
 * logged. SubscribeToTopic keeps at most one topic subscription, remembered in the "FCMTopic"
 * preferences so it survives restarts.
 */
package com.sdk.platform;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

public class PlatformFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "cw_platformsdk";

    public PlatformFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        // The token passed in is only logged. SendPushToken2Server fetches the token again, and
        // any exception it throws is logged instead of crashing the service.
        super.onNewToken(token);
        Log.d(TAG, "onNewToken FCM Token: " + token);
        try {
            SendPushToken2Server();
        }
        catch (Throwable ex) {
            Log.d(TAG, "onNewToken SendPushToken2Server crashed: ");
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification n = remoteMessage.getNotification();
            // A missing title or body becomes an empty string, so later formatting and display
            // never see null.
            String title = n.getTitle() == null ? "": n.getTitle();
            String body = n.getBody() == null ? "" : n.getBody();
            sendNotification(title, body);
            Log.d(TAG, String.format("Get Notification, title: %s, msg: %s", title, body));
        }
    }

    private void sendNotification(String title, String messageBody) {
        // Only the body and the fixed id 0 are passed on. The title is not forwarded.
        GameNotificationManager.showNotification(this,0,messageBody);
    }

    public static void SendPushToken2Server() {
        // Without a running Activity the token is not fetched or sent at all.
        if (Platform.activity() == null) {
            Log.d(TAG, "SendPushToken2Server Activity Empty!");
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        try {
                            // Unity receives only a non-empty token. Exceptions from
                            // UnitySendMessage are caught and only printed.
                            if (token != null && token.length() > 0) {
                                Log.d(TAG, "SendPushToken2Server: " + token);
                                UnityPlayer.UnitySendMessage("KernelEvent", "OnAPNSTokenResult", token);
                            } else {
                                Log.d(TAG, "SendPushToken2Server failed!");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Switches the single stored topic. For example, with "news" stored, a call with "sports"
     * unsubscribes "news", subscribes "sports" and stores "sports". A call with null unsubscribes
     * "news" and stores "". A call with the same topic does nothing.
     */
    public static void SubscribeToTopic(String topic){
        if(topic == null){
            topic = "";
        }
        SharedPreferences preferences = Platform.getSharedPreferences("FCMTopic");
        String curTopic = preferences.getString("curTopic", "");
        // The Firebase calls are started without waiting for them to finish, and the stored topic
        // is updated right away.
        if (!curTopic.equals(topic)) {
            if (curTopic.length() > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(curTopic);
                Log.d(TAG, "UnsubscribeFromTopic xx -> " + topic);
            }
            if (topic.length() > 0) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                Log.d(TAG, "SubscribeToTopic -> " + topic);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("curTopic", topic);
            editor.commit();
        }
    }
}
