// Stand-in for the Unity Ads SDK entry point (com.unity3d.ads); not the real library.
// There is no ad server here: initialize records the call and reports failure to the
// context when it is a listener.
package com.unity3d.ads;

import android.content.Context;

public final class UnityAds {

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR, INVALID_ARGUMENT
    }

    private static String gameId;
    private static boolean testMode;
    private static int initializeCount;

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
        UnityAds.gameId = gameId;
        UnityAds.testMode = testMode;
        initializeCount++;
        if (context instanceof IUnityAdsInitializationListener) {
            ((IUnityAdsInitializationListener) context).onInitializationFailed(
                    UnityAdsInitializationError.INTERNAL_ERROR, "no ad network here (stand-in)");
        }
    }

    // Test control below.

    public static String getGameId() {
        return gameId;
    }

    public static boolean getTestMode() {
        return testMode;
    }

    public static int getInitializeCount() {
        return initializeCount;
    }

    public static void reset() {
        gameId = null;
        testMode = false;
        initializeCount = 0;
    }
}
