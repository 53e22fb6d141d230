/*
 * Serves as the base Activity for the Unity game, with concrete subclasses filling in the rest. It
 * sets up the platform bridge, crash handling, backup and third-party SDK hooks when created. It
 * forwards each lifecycle and activity-result callback to ThirdPartManager and passes permission
 * results back into Unity by message. Dialog requests from Platform are not shown directly: they
 * are queued as Messages on a UnityHandler, where the what code chooses the kind of dialog. The
 * Context and BackupManager are kept in static fields so static callers can reach them once
 * onCreate has run.
 */
package com.sdk.platform;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.sdk.thirdpart.ThirdPartManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public abstract class UnityActivity extends UnityPlayerActivity implements Platform.U3DBridgeListener {
    private static final String TAG = "cw_platformsdk";
    /**
     * Stays null until onCreate runs, which makes notifyBackup do nothing before that.
     */
    private static BackupManager mBackupManager;
    private static Context sContext;
    public boolean isInited = false;
    private UnityHandler mHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "UnityActivity onCreate()");
        super.onCreate(savedInstanceState);
        // Set before Platform.init and the SDK calls that follow, so getContext already returns
        // this activity while they run.
        sContext = this;
        mHandler = new UnityHandler(this);
        mBackupManager = new BackupManager(this);
        // Passes this activity as the U3DBridgeListener, which is how Platform reaches showDialog
        // and showConfirmDialog.
        Platform.init(this, this);
        isInited = true;
        CrashHandler.getInstance().init(this);

        Platform.GetAllPermission();

        ThirdPartManager.getInstance().activityCreate(this);
    }

    // 将权限请求结果回传给 Unity
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult get code= :" + requestCode);
        // Handles only the OTHER request code and only the first permission in the result. The
        // Unity object KernelEvent receives a string such as "android.permission.CAMERA:OK" or
        // ":NO".
        if (requestCode == Platform.MY_PERMISSIONS_REQUEST_OTHER && grantResults.length > 0 && permissions.length > 0) {
            String curPermission = permissions[0];
            Log.d(TAG, "onRequestPermissionsResult permission=" + curPermission + " ret=" + grantResults[0]);
            UnityPlayer.UnitySendMessage("KernelEvent", "onCheckPermissionBack", (grantResults[0] == PackageManager.PERMISSION_GRANTED) ? ((curPermission + ":OK")) : (curPermission + ":NO"));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e(TAG, "onKeyDown key " + keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThirdPartManager.getInstance().activityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ThirdPartManager.getInstance().activityPause(this);
    }
    @Override
    public void onDestroy(){
        // Third-party teardown runs before super.onDestroy, while the activity is still whole. The
        // other lifecycle hooks call super first.
        ThirdPartManager.getInstance().activityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onStart(){
        super.onStart();
        ThirdPartManager.getInstance().activityStart(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        ThirdPartManager.getInstance().activityStop(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ThirdPartManager.getInstance().activityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void showDialog(String pTitle, String pMessage) {
        Message message = new Message();
        // A what of 1 marks a plain dialog and 3 marks a confirm dialog. UnityHandler must read
        // the same codes.
        message.what = 1;
        message.obj = new UnityHandler.DialogMessage(pTitle, pMessage);
        mHandler.sendMessage(message);
    }

    @Override
    public void showConfirmDialog(String pTitle, String pMessage, String pButtonText, DialogInterface.OnClickListener callback) {
        Log.i(TAG, "unityActivity.java showConfirmDialog(), pMessage: " + pMessage);
        Message message = new Message();
        message.what = 3;
        message.obj = new UnityHandler.DialogMessage(pTitle, pMessage, pButtonText, callback);
        mHandler.sendMessage(message);
    }

    @Override
    public void showEditTextDialog(String pTitle, String pMessage, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Tells the Android backup service that app data has changed so that a backup is scheduled.
     * Safe to call at any time, since it checks for the manager first.
     */
    public static void notifyBackup() {
        if (mBackupManager != null) {
            Log.d(TAG, "mBackupManager.dataChanged ");
            mBackupManager.dataChanged();
        }
    }
}
