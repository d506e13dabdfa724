/*
 * Builds one of two variants from a single layout. With showRatePro it keeps the layout's header
 * and button labels and only swaps the message. Otherwise it shows the share image and a share
 * message filled with 200, and picks the positive label from shortVersion. Button clicks go to
 * whatever listener setClickListener installs, and this class never dismisses the dialog itself.
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.crossstitch.R;

/**
 * This class is for the dialog which asks the user to leave a review or to share
 */
public class RateShareDialog extends AlertDialog.Builder {

    private TextView positiveButton;
    private TextView negativeButton;

    public RateShareDialog(Context context, boolean showRatePro, boolean shortVersion) {
        super(context);
        setUpView(context, showRatePro, shortVersion);
    }

    private void setUpView(Context context, boolean showRatePro, boolean shortVersion) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.rate_share_layout, null);
        positiveButton = (TextView) rootView.findViewById(R.id.pos);
        negativeButton = (TextView) rootView.findViewById(R.id.neg);

        if (showRatePro) {
            TextView contentText = (TextView) rootView.findViewById(R.id.msg);
            contentText.setText(getContext().getString(R.string.like_it_msg_1));
        } else {
            rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.header)).setImageResource(R.drawable.share);
            ((TextView) rootView.findViewById(R.id.msg)).setText(String.format(getContext().getString(R.string.share_msg), 200));
            // shortVersion is read only in this branch, so it has no effect when showRatePro is
            // true.
            if (shortVersion) {
                positiveButton.setText(R.string.i_know);
            } else {
                positiveButton.setText(R.string.share);
            }
        }

        setView(rootView);
    }

    /**
     * Both buttons share one listener, which must tell them apart by R.id.pos and R.id.neg. The
     * views exist from construction, so this can run before or after create().
     */
    public void setClickListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
        negativeButton.setOnClickListener(listener);
    }

    @Override
    public AlertDialog create() {
        // The dialog is not kept here, so closing it is up to the caller holding the returned
        // instance.
        AlertDialog alertDialog = super.create();
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.show();
        return alertDialog;
    }

}
