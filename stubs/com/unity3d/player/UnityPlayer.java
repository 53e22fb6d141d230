// Stand-in for the Unity engine's UnityPlayer: the engine itself is not rebuilt here.
// UnitySendMessage prints each message to the game on stdout and keeps it for the host and tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String text) {
        String line = gameObject + "." + method + ": " + text;
        synchronized (sentMessages) {
            sentMessages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }

    /** Every message sent so far, as "object.method: text", oldest first. */
    public static List<String> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    public static void clearSentMessages() {
        synchronized (sentMessages) {
            sentMessages.clear();
        }
    }
}
