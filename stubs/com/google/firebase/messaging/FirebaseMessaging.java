// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): token and topics.
// Not the real library. Nothing goes over the network; the tasks are real play-services-tasks ones.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final String PREFS_NAME = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    /** Throws IllegalStateException until FirebaseApp.initializeApp has been called. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    /** The same token on every call: made once per install and kept in SharedPreferences. */
    public Task<String> getToken() {
        return Tasks.forResult(installToken(FirebaseApp.getInstance().getApplicationContext()));
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            // Any string is stored as given, while Firebase throws IllegalArgumentException for a
            // topic name outside its allowed characters.
            topics.add(topic);
        }
        return done();
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
        return done();
    }

    /** Test control: a copy of the topics subscribed to now. */
    public static Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }

    /** Test control: forgets the subscribed topics (the stored token is kept). */
    public static void reset() {
        synchronized (topics) {
            topics.clear();
        }
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private static synchronized String installToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_TOKEN, null);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        String made = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        prefs.edit().putString(KEY_TOKEN, made).commit();
        return made;
    }
}
