/*
 * Catches exceptions that no thread handles, writes a text report and uploads it before passing
 * the exception on. init installs the single instance as the default handler, keeps the handler
 * that was there before, and creates the shared HTTP client that CrashHandlerTask uses. On a
 * crash, uncaughtException builds the report into the static errorContent. sendExceptionMsg then
 * starts CrashHandlerTask, which reads that field, and waits for it before the previous handler
 * runs.
 */
package com.sdk.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    // The handler that was there before, which ends the process; init may run again on a new
    // activity, so this handler itself is never kept as the previous one.
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
    }

    private static CrashHandler _instance = null;

    /**
     * Lazily creates the one instance; synchronized so two threads calling at once get the same
     * object.
     */
    public static synchronized CrashHandler getInstance() {
        if (_instance != null) return _instance;
        else
            return _instance = new CrashHandler();
    }

    /**
     * Must run before a crash can be reported, since it sets the context used for package info and
     * the client the upload needs. Calling it again keeps previousHandler and only swaps the
     * context and the client.
     */
    public void init(Context ctx) {
        context = ctx;
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        CrashHandlerTask.client = new DefaultHttpClient();
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        String report = "";
        try {
            String errorMsg = ex.getMessage();
            // Equal messages give the same name-based UUID, which is the key in the
            // uncaughtException preferences. A message already stored there is logged and handed
            // straight to the previous handler, so each distinct message is uploaded at most once
            // while its entry stays stored. A null message makes getBytes throw, the catch below
            // takes over, and such crashes are always sent with only the stack.
            UUID u = UUID.nameUUIDFromBytes(errorMsg.getBytes());
            String uid = u.toString();
            String storedExp = Platform.getSharedPreferences("uncaughtException").getString(uid, "");
            if (!storedExp.equals("")) {
                Log.d("platformsdk", "Exception has got yet: " + errorMsg);
                if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
                return;
            } else {
                SharedPreferences.Editor editor = Platform.getSharedPreferences("uncaughtException").edit();
                editor.putString(uid, errorMsg);
                // commit writes synchronously, so the entry is saved before the process may end.
                editor.commit();
            }
            String title = Platform.getApplicationName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int vcode = pi.versionCode;
            String vname = pi.versionName;
            if (Platform.isAmazonApp()) title += " (Amazon)";
            report += "\nUTC Time: " + new Date().toGMTString();
            report += "\nGame: " + title;
            report += "\nVersion: " + Platform.clientVersion();
            report += "\nApp Version: " + vname;
            report += "\nObb Version: " + vcode;
            report += "\nPlayerID: " + LoginDataStorage.userId;
            report += "\nServerID: " + LoginDataStorage.serverId;
            report += "\nDevice Type: " + android.os.Build.MODEL + " - " + android.os.Build.DEVICE + " - " + android.os.Build.MANUFACTURER;
            report += "\nOS Version: " + android.os.Build.DISPLAY + " SDK " + android.os.Build.VERSION.SDK_INT;
            DisplayMetrics metrics = new DisplayMetrics();
            Platform.activity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            float screenDensity = metrics.density;
            int screenDpi = metrics.densityDpi;
            report += "\nResolution: " + screenWidth + "x" + screenHeight + ", DPI: " + screenDpi + ", Density: " + String.format("%.2f", screenDensity);
            Field[] fields = Build.class.getDeclaredFields();
            Field field;
            // Appends every declared field of Build as name:value; field.get(null) reads static
            // fields. If any step in this block throws, the catch keeps the lines already added
            // and the stack is still appended.
            for (int i = 0; i < fields.length; i++) {
                field = fields[i];
                field.setAccessible(true);
                report += "\n" + field.getName() + ":" + field.get(null).toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        report += "\nStack:\n" + getErrorInfo(ex);
        Log.d("platformsdk", "uncaughtException: " + report);
        errorContent = report;
        sendExceptionMsg();
        // Runs only after the upload wait, so the previous handler, which may end the process,
        // does not cut the send short.
        if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
    }

    /** Waits for the upload, at most 5 s, as the previous handler then ends the process. */
    public static void sendExceptionMsg() {
        // get blocks the crashing thread until doInBackground returns or 5 s pass; a timeout or
        // failure is only printed.
        try {
            new CrashHandlerTask().execute().get(5, TimeUnit.SECONDS);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Renders the full stack trace, causes included, as printStackTrace writes it.
     */
    private String getErrorInfo(Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * Written by uncaughtException and read by CrashHandlerTask, so the report must be set before
     * the task starts.
     */
    public static String errorContent = "";
    public static Boolean needRestartGame = false;
}
