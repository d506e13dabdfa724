/*
 * Shows a two-button prompt whose positive button calls back into this object. That callback
 * starts FirebaseUI's KickoffActivity for a result; cancel only closes the dialog.
 */
package com.elvalia.crossstitch.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.elvalia.crossstitch.R;
import com.firebase.ui.auth.KickoffActivity;

/**
 * Asks the user to sign in. The sign-in screen's result comes back to the activity's
 * onActivityResult under the given request code.
 */
public class LoginDialog implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final int requestCode;

    public LoginDialog(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public AlertDialog showDialog() {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.login_msg)
                .setPositiveButton(R.string.login, this)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is not checked because only the positive button has this listener. The host
        // activity must handle requestCode in onActivityResult.
        activity.startActivityForResult(new Intent(activity, KickoffActivity.class), requestCode);
    }
}
