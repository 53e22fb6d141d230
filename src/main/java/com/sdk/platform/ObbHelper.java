/*
 * Locates the app's expansion file and caches the result in static fields read by later calls.
 * checkObbFile resolves a path through getObbPath, which first tries
 * main.<versionCode>.<package>.obb in the OBB directory and otherwise takes the matching main file
 * with the highest number; only a found path sets the three fields. isUsingObb needs those fields
 * and Platform.is50mClient false, and checkObb combines that with the installed APK size.
 */
package com.sdk.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ObbHelper {
    static final String TAG = "cw_platformsdk";

    /**
     * Set true together with the other two fields by checkObbFile, or set directly by setUsingObb;
     * checkObbFile never clears any of them when nothing is found.
     */
    private static Boolean mIsUsingObb = false;
    private static String mObbFileName = null;
    private static File mObbZipFile = null;

    public static String getObbBasePath(Context context) {
        // /storage/emulated/0/Android/obb/<package name>
        // /mnt/sdcard/Android/obb/<package name>
        File path = null;
        // API 19 and above use getObbDir only, with no fallback if it returns null; older versions
        // build the path under external storage. Either null case returns an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            path = context.getObbDir(); // for api>=19
            if (path != null) {
                return path.toString();
            }
        } else {
            path = Environment.getExternalStorageDirectory();
            if (path != null) {
                return path.toString()
                        + File.separator + "Android"
                        + File.separator + "obb"
                        + File.separator + context.getPackageName();
            }
        }
        return "";
    }

    public static String getObbPath(Context context) {
        // Stays 0 if the package lookup fails, which skips the exact-name check and goes straight
        // to scanning.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String packageName = context.getApplicationInfo().packageName;
        String path = ObbHelper.getObbBasePath(context);

        if (versionCode > 0) {
            String obbFileName = path + File.separator + "main." + versionCode + "." + packageName + ".obb";
            Log.d(TAG, "getObbPath(), obb file is: " + obbFileName);
            if (new File(obbFileName).exists()) {
                Log.d(TAG, "getObbPath(), obb file exists, is: " + obbFileName);
                return obbFileName;
            }
        }

        // Try auto-complete
        File f = new File(path);
        Log.d(TAG, "getObbPath(), path is: " + path);
        if (f.exists() && f.isDirectory()) {
            String[] obbFiles = f.list();
            if (obbFiles == null) {
                return null;
            }
            int max = 0;
            String obbName = null;
            for (int i=0; i<obbFiles.length; i++){
                // Only names of the form main.<digits>.<package>.obb are considered.
                if (!obbFiles[i].matches("^main\\.[0-9]+\\." + packageName + "\\.obb$")) {
                    continue;
                }
                Log.d("OBB FINDING", obbFiles[i]);
                File subFile = new File(path + File.separator + obbFiles[i]);
                if (!subFile.isFile()) {
                    continue;
                }
                // Splitting on dots puts the version at index 1: for package com.x,
                // main.12.com.x.obb gives 12. A number beyond int range makes parseInt throw,
                // which is not caught.
                String[] ss = obbFiles[i].split("\\.");
                if (ss.length>1) {
                    int ver = Integer.parseInt(ss[1]);
                    // The first match seeds max and later ones replace it only when strictly
                    // higher. Example: main.3 and main.7 files give main.7.
                    if(obbName == null) {
                        max = ver;
                        obbName = obbFiles[i];
                    } else if (ver > max) {
                        max = ver;
                        obbName = obbFiles[i];
                    }
                }
            }
            if (obbName != null) {
                String obbFileName = path + File.separator + obbName;
                Log.e("OBB FOUND", obbFileName);
                return obbFileName;
            }
        }
        return null;
    }

    public static boolean isUsingObb() {
        return mIsUsingObb && mObbFileName != null && mObbZipFile != null && !Platform.is50mClient;
    }

    public static String getObbFileName() {
        return mObbFileName;
    }

    public static void setUsingObb(Boolean v) {
        ObbHelper.mIsUsingObb = v;
    }

    /**
     * Returns true only when no OBB is in use and the APK at sourceDir is under 40 MiB (41943040
     * bytes); checkObbFile runs first so isUsingObb sees current fields.
     */
    public static boolean checkObb(){
        checkObbFile(Platform.getContext());
        File f = new File(Platform.getContext().getApplicationInfo().sourceDir);
        // 40m
        if (!isUsingObb() && f.length() < 40 * 1024 * 1024) {
            return true;
        }
        return false;
    }

    public static void checkObbFile(Context pContext) {
        // init mObbFileName
        String path = getObbPath(pContext);
        if (path != null) {
            mIsUsingObb = true;
            mObbFileName = path;
            mObbZipFile = new File(mObbFileName);
        }
    }
}
