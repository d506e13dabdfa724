/*
 * Shows a coin-priced offer with a free-use alternative, a top-up button and, for subscribers, a
 * subscribe button, and forwards the tapped choice to an OnPurchaseListener. The constructor
 * inflates the layout and decides which buttons are visible and clickable from
 * UserStats.getImportNum() and AppSettings.isSubscribed. setPrice and setPurchaseListener only
 * store values. create() fills in the coin balance and price, dims the window and shows the
 * dialog. Every wired click calls at most one listener method and then dismisses the dialog.
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.OnPurchaseListener;

/**
 * Extends the builder rather than the dialog, so callers configure it and then call create(),
 * which both builds and shows; dialog keeps the result so onClick can dismiss it.
 */
public class ImportDialog extends AlertDialog.Builder implements View.OnClickListener{

    private TextView priceText;
    private OnPurchaseListener purchaseListener;
    private int price;
    private TextView totalCoinsText;
    private AlertDialog dialog;

    public ImportDialog(Context context) {
        super(context);
        setUpView(context);
    }

    private void setUpView(Context context) {
        AppInitializer.enableFeatures();

        View rootView = LayoutInflater.from(context).inflate(R.layout.import_dialog_layout, null);

        priceText = (TextView) rootView.findViewById(R.id.price);

        totalCoinsText = (TextView) rootView.findViewById(R.id.total_coins);

        TextView messageTextView = (TextView) rootView.findViewById(R.id.tip_msg);
        messageTextView.setText(String.format(getContext().getString(R.string.import_msg), 500));

        // With free imports left, the free button replaces the price button, so the price button
        // cannot be reached from here.
        if (UserStats.getImportNum() > 0) {
            TextView freeImportText = (TextView) rootView.findViewById(R.id.free_import);
            // For example, a count of 3 yields "x3" followed by the localized free text.
            freeImportText.setText("x" + UserStats.getImportNum() +context.getString(R.string.free));
            freeImportText.setVisibility(View.VISIBLE);
            freeImportText.setOnClickListener(this);

            priceText.setVisibility(View.GONE);
        } else {
            priceText.setOnClickListener(this);
        }

        // Subscribers get the sub_cancel and sub buttons wired; everyone else gets the plain
        // cancel button, with the two subscriber buttons hidden. Neither cancel variant has a case
        // in onClick, so both only dismiss.
        if (AppSettings.isSubscribed) {
            rootView.findViewById(R.id.sub_cancel).setOnClickListener(this);
            rootView.findViewById(R.id.sub).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.cancel).setOnClickListener(this);
            rootView.findViewById(R.id.sub_cancel).setVisibility(View.GONE);
            rootView.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sub).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.add_coins).setOnClickListener(this);

        setView(rootView);
    }

    public ImportDialog setPrice(int price) {
        this.price = price;
        return this;
    }

    public ImportDialog setPurchaseListener(OnPurchaseListener purchaseListeners) {
        this.purchaseListener = purchaseListeners;
        return this;
    }

    @Override
    public void onClick(View v) {
        // A missing listener skips the callback, but the dialog is still dismissed below, so every
        // wired button closes it.
        if (purchaseListener != null) {
            switch (v.getId()) {
                case R.id.price:
                    purchaseListener.onPayWithCoins();
                    break;
                case R.id.free_import:
                    purchaseListener.onFreeOption();
                    break;
                case R.id.add_coins:
                    purchaseListener.onAddCoins();
                    break;
                case R.id.sub:
                    purchaseListener.onSubscribe();
                    break;
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * This runs from create(), so setPrice must be called before create(). The coin balance reflects the
     * moment the dialog is shown.
     */
    private void updateTexts() {
        totalCoinsText.setText(PriceFormatter.format(UserStats.getCoins()));
        priceText.setText(PriceFormatter.format(price));
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        updateTexts();
        // Assigning flags replaces any window flags already set, leaving only dim-behind; a
        // dimAmount of 0.9 on the 0 to 1 scale darkens the content behind strongly.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        dialog.getWindow().setAttributes(lp);
        // Showing happens here, so create() alone displays the dialog and returns the visible
        // instance.
        dialog.show();
        return dialog;
    }

}
