/*
 * Sets up the application process. It starts Firebase, then builds an Adjust config from the
 * token, environment and app-secret string resources. It forwards attribution and session-success
 * callbacks to Platform and starts Adjust. Finally it registers lifecycle callbacks that drive
 * Adjust's resume and pause, and runs the third-party manager's init.
 */
package com.sdk.platform;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.google.firebase.FirebaseApp;
import com.sdk.thirdpart.ThirdPartManager;

public class MainApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        String appToken = getString(R.string.AdjustAppToken);
        String environment = getString((R.string.AdjustEnv));
        String appSecretConfig = getString(R.string.AdjustAppSecret);
        AdjustConfig config = new AdjustConfig(this, appToken, environment);

        // Strips parentheses and spaces, then splits on commas, e.g. "(1, 2, 3, 4, 5)" gives five
        // parts. Any other count skips setAppSecret and only logs. A non-numeric part makes
        // parseLong throw out of onCreate.
        String[] secretsArray = appSecretConfig.replace("(", "").replace(")", "").replace(" ", "").split(",");
        long secretId = 0;
        long info1 = 0;
        long info2 = 0;
        long info3 = 0;
        long info4 = 0;
        if(secretsArray.length==5)
        {
            secretId = Long.parseLong(secretsArray[0]);
            info1 = Long.parseLong(secretsArray[1]);
            info2 = Long.parseLong(secretsArray[2]);
            info3 = Long.parseLong(secretsArray[3]);
            info4 = Long.parseLong(secretsArray[4]);
            config.setAppSecret(secretId, info1, info2, info3, info4);
            // The log prints only the first and last parts and masks the middle three.
            Log.i("platformsdk","MainApplication adjust appSecret set to: (" + secretId + ",xxx,xxx,xxx," + info4+")");
        }
        else
        {
            Log.e("platformsdk","MainApplication adjust appSecret parse failed, R.string.AdjustAppSecret is: [" + appSecretConfig+"]");
        }

        // Logging is suppressed only when the resource equals Adjust's production constant; every
        // other value gets verbose logs.
        if (environment.equals(AdjustConfig.ENVIRONMENT_PRODUCTION)) {
            config.setLogLevel(LogLevel.SUPRESS);
        } else {
            config.setLogLevel(LogLevel.VERBOSE);
        }

        // Receive attribution data from adjust.
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    Platform.AdjustOnAttributionChanged(attribution);
                }
            });
            config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                @Override
                public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                    Platform.AdjustOnFinishedSessionTrackingSucceeded(sessionSuccessResponseData);}
            });
        Adjust.onCreate(config);
        // Registered once for the whole process, so every activity's resume and pause reach
        // Adjust.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        ThirdPartManager.getInstance().applicationInit(this);
    }
    /**
     * Only resumed and paused forward to Adjust; the other callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) { Adjust.onResume();}
        @Override
        public void onActivityPaused(Activity activity) { Adjust.onPause(); }
        @Override
        public void onActivityStopped(Activity activity) { }
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) { }
        @Override
        public void onActivityDestroyed(Activity activity) { }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override
        public void onActivityStarted(Activity activity) { }
    }
 }
