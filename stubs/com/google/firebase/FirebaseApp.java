// Stand-in for Firebase (com.google.firebase): the default app. Not the real library.
// Only keeps the application context that the other stand-ins use.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Each call replaces the default app, so a new Application (e.g. per test) takes over. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Firebase instead returns the existing default app on a repeat call; here a new one
        // always replaces it.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultApp = new FirebaseApp(appContext);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException(
                    "Default FirebaseApp is not initialized. Call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
