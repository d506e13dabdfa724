/*
 * Builds a reward dialog with fixed amounts: the add_coins label is "100" followed by the coins
 * string, the message is filled with 200 and the price button reads "+ 200".
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvalia.crossstitch.R;

/**
 * Reward dialog for sharing finished work. create() builds, dims and shows it in one call.
 */
public class ShareFinishDialog extends AlertDialog.Builder {

    private View cancelView;
    private TextView priceText;
    private TextView addCoinsText;
    private View coinsInfoView;

    public ShareFinishDialog(Context context) {
        super(context);
        setUpView(context);
    }

    private void setUpView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_finish_share, null);

        addCoinsText = (TextView) rootView.findViewById(R.id.add_coins);
        addCoinsText.setText(String.format("100%s", getContext().getString(R.string.coins)));

        TextView messageTextView = (TextView) rootView.findViewById(R.id.share_get_coins);
        messageTextView.setText(String.format(getContext().getString(R.string.share_work_msg), 200));

        priceText = (TextView) rootView.findViewById(R.id.price);
        priceText.setText("+ 200");

        cancelView = rootView.findViewById(R.id.cancel);

        coinsInfoView = rootView.findViewById(R.id.coins_info);

        setView(rootView);
    }

    /**
     * The price button and the cancel view share one listener, which tells them apart by
     * R.id.price and R.id.cancel; nothing in this class dismisses the dialog.
     */
    public void setClickListener(View.OnClickListener listener) {
        priceText.setOnClickListener(listener);
        cancelView.setOnClickListener(listener);
    }

    /**
     * Only hiding is handled: passing true leaves both views as they are, so it cannot bring back
     * views hidden by an earlier false call.
     */
    public void setCoinsVisible(boolean visible) {
        if (!visible) {
            priceText.setVisibility(View.GONE);
            coinsInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public AlertDialog create() {
        AlertDialog alertDialog = super.create();
        // Assigning flags replaces the window's existing flags with dim-behind alone, and 0.9
        // darkens the background close to the 1.0 maximum.
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.show();
        return alertDialog;
    }

}
