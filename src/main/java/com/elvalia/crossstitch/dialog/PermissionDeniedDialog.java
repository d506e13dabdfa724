/*
 * Builds a dialog around a custom layout and wires its settings view after show, passing the click
 * on to the caller's listener.
 */
package com.elvalia.crossstitch.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.elvalia.crossstitch.R;

/**
 * Explains that reading pictures needs the storage permission. Its settings button goes to the
 * listener, which opens the app's settings.
 */
public class PermissionDeniedDialog {

    private final Activity activity;
    private final View.OnClickListener listener;

    public PermissionDeniedDialog(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public AlertDialog show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_denied, null);
        // Final so the click handler below can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).show();
        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so it does not stay open behind the settings screen; the
                // listener receives the settings view as v.
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        return dialog;
    }
}
