/*
 * Backs a coin store dialog. It prices each Commodity from the in-app details cached by
 * BillingManager, starts an in-app purchase when a commodity or gift view is clicked, and, as the
 * pending purchase listener, shows the result. Prices are read right after a fresh detail query
 * has started, so they reflect earlier cached results and fall back to the buy_ label. The owner
 * supplies the AlertDialog to close and an optional DismissListener, and should call unregister
 * when done so BillingManager stops holding this instance.
 */
package com.elvalia.crossstitch.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.widget.Commodity;

import java.util.Map;

public class PurchaseDialog implements View.OnClickListener, BillingManager.PurchaseListener {

    private Activity activity;
    private AlertDialog dialog;
    private Commodity[] commodities;
    /**
     * Never changed in this class, so a success always shows the animated coins dialog.
     */
    private boolean useDialog = true;
    private DismissListener listener;
    private String giftPrice;

    public PurchaseDialog(Activity activity) {
        this.activity = activity;
        loadPrices();
    }

    /**
     * querySkuDetails is asynchronous, so the loop reads only what is already cached. The gift
     * price is set only while the gift offer is enabled; otherwise getGiftPrice returns null.
     */
    private void loadPrices() {
        commodities = Commodity.values();
        BillingManager.getInstance().querySkuDetails(true);
        Map<String, SkuDetails> details = BillingManager.getInstance().getInAppDetails();
        for (Commodity c : commodities) {
            SkuDetails d = details.get(c.getSku());
            if (d != null) {
                c.setPrice(d.getPrice());
            } else {  //price not available
                c.setPrice(activity.getString(R.string.buy_));
            }
        }
        if (AppSettings.giftEnabled) {
            SkuDetails detail = details.get(AppSettings.giftSku);
            if (detail != null) {
                giftPrice = detail.getPrice();
            } else
                giftPrice = activity.getString(R.string.buy_);
        }
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public String getGiftPrice() {
        return giftPrice;
    }

    public Commodity[] getCommodities() {
        return commodities;
    }

    @Override
    public void onClick(View v) {
        // Any view other than gift_store is matched by id to a Commodity. An unmatched id launches
        // nothing but still dismisses the dialog.
        if (v.getId() != R.id.gift_store) {
            for (Commodity c : commodities) {
                if (v.getId() == c.getViewId()) {
                    BillingManager.getInstance().launchPurchaseFlow(activity, c.getSku(), this, true);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return;
                }
            }
        } else {
            BillingManager.getInstance().launchPurchaseFlow(activity, AppSettings.giftSku, this, true);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    @Override
    public void onPurchaseError(int msg) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.sure, null);
        Button posi = builder.show().getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        posi.setTextColor(activity.getResources().getColor(R.color.dialog_posi));
    }

    @Override
    public void onPurchaseSuccess(final int coins, String purchasedSku) {
        if (useDialog) {
            Dialog dialog = new AnimatedDialog.Builder(activity).setCoins(coins).show();
            if (listener != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDialogDismissed(coins);
                    }
                });
            }
        } else {
            listener.onDialogDismissed(coins);
        }
    }


    @Override
    public void onSubscriptionChanged(boolean changed, String sub) {

    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public void unregister() {
        BillingManager.getInstance().removeListener(this);
    }

    public interface DismissListener {
        void onDialogDismissed(int count);
    }
}
