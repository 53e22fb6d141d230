/*
 * Turns posted messages into alert dialogs on the main thread; the dialog's text and button travel
 * in a DialogMessage carried as msg.obj.
 */
package com.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows the dialogs that UnityActivity posts: what = 1 a plain dialog with an OK button, what = 3 a
 * dialog whose one button runs the given listener.
 */
public class UnityHandler extends Handler {
    private final Activity mActivity;

    public UnityHandler(Activity activity) {
        // Bound to the main looper, so dialogs are built on the UI thread even when the message is
        // sent from another thread.
        super(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be a DialogMessage; any other object fails the cast.
        DialogMessage dialog = (DialogMessage) msg.obj;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(dialog.title)
                .setMessage(dialog.message);
        // For any what other than 1 or 3, the builder is made but no dialog is shown.
        if (msg.what == 1) {
            // A null listener still lets the OK button close the dialog.
            builder.setPositiveButton(mActivity.getString(R.string.app_ok), null).show();
        } else if (msg.what == 3) {
            builder.setPositiveButton(dialog.buttonText, dialog.callback).show();
        }
    }

    public static class DialogMessage {
        public final String title;
        public final String message;
        public final String buttonText;
        public final DialogInterface.OnClickListener callback;

        /**
         * Leaves buttonText and callback null, which suits what = 1; a what = 3 message needs the
         * four-argument form.
         */
        public DialogMessage(String title, String message) {
            this(title, message, null, null);
        }

        public DialogMessage(String title, String message, String buttonText, DialogInterface.OnClickListener callback) {
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
            this.callback = callback;
        }
    }
}
