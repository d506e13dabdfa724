package com.elvalia.crossstitch.dialog;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elvalia.crossstitch.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Asks the user to sign in. A successful sign-in comes back to the activity's onActivityResult
 * under the given request code, as an account picker's result would.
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
        FirebaseAuth.getInstance().signInAnonymously().addOnSuccessListener(activity, new OnSuccessListener<FirebaseUser>() {
            @Override
            public void onSuccess(FirebaseUser user) {
                try {
                    activity.createPendingResult(requestCode, activity.getIntent(), PendingIntent.FLAG_ONE_SHOT)
                            .send(Activity.RESULT_OK);
                } catch (PendingIntent.CanceledException ignore) {
                    // the activity is gone
                }
            }
        });
    }
}
