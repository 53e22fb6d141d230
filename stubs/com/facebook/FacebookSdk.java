// Stand-in for the Facebook Android SDK entry point (com.facebook); not the real library.
// It only records the calls.
package com.facebook;

public final class FacebookSdk {

    private static boolean autoInitEnabled;
    private static boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    // Test control below.

    public static boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }

    public static void reset() {
        autoInitEnabled = false;
        fullyInitialized = false;
    }
}
