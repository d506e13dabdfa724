/*
 * Keeps launch state in the private "appirater" preferences under the keys done, first_use and
 * uses, and on each appLaunched call decides whether to show the rate dialog. The three buttons
 * share one listener, which either resets the counters or marks the prompt done.
 */
package com.elvalia.ratelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.elvalia.crossstitch.R;

/**
 * The rate prompt. Each call counts as a use; once the app has had enough uses over enough days,
 * the call asks the user to rate it. "Rate" opens the store page, "Later" starts the count again,
 * and "No thanks" or a rating ends the prompts for good.
 */
public class AppiraterBase {

    static final String PREFS = "appirater";
    static final int USES_UNTIL_PROMPT = 20;
    /**
     * Checked in milliseconds below: 3 * 24 * 3600 * 1000 = 259,200,000.
     */
    static final long DAYS_UNTIL_PROMPT = 3;

    public static void appLaunched(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Once done is set, calls no longer count uses either.
        if (prefs.getBoolean("done", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The default lets the first call store its own time; later calls read the stored time
        // back and write it unchanged.
        long first = prefs.getLong("first_use", now);
        int uses = prefs.getInt("uses", 0) + 1;
        prefs.edit().putLong("first_use", first).putInt("uses", uses).apply();
        // Both limits must be met: the 20th use prompts only if three days have passed since
        // first_use, and otherwise uses keeps rising past 20 until they have.
        if (uses < USES_UNTIL_PROMPT || now - first < DAYS_UNTIL_PROMPT * 24 * 3600 * 1000L) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                // Later removes both counters, so the next call starts over with a new first_use
                // and a count of 1.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    editor.remove("first_use").remove("uses");
                } else {
                    // Rate and No thanks both set done.
                    editor.putBoolean("done", true);
                }
                editor.apply();
                // done is saved before the store is opened, so even without a store app Rate ends
                // the prompts.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException ignore) {
                        // no store on this device
                    }
                }
            }
        };
        // Dismissing the dialog without a button calls no click listener, so nothing is saved and
        // the next call prompts again.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_msg)
                .setPositiveButton(R.string.rate_now, listener)
                .setNeutralButton(R.string.rate_later, listener)
                .setNegativeButton(R.string.rate_never, listener)
                .show();
    }
}
