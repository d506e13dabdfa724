/*
 * Builds a coin store as a vertical list: an optional gift bundle at the top, then one row per
 * Commodity from the PurchaseDialog handler, each followed by a thin divider. The handler receives
 * every purchase click directly and supplies the gift price and the commodity list. It is also
 * given the AlertDialog once create() has shown it. Only the no_thanks view is handled here, and
 * it just dismisses.
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.manager.PurchaseDialog;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.widget.Commodity;

public class PurchaseCoinsDialog extends AlertDialog.Builder {

    private PurchaseDialog purchaseHandler;
    private AlertDialog dialog;

    /**
     * Inside this constructor, dialog names the PurchaseDialog parameter, not the AlertDialog
     * field, which stays null until create() runs.
     */
    public PurchaseCoinsDialog(Context context, PurchaseDialog dialog) {
        super(context);
        this.purchaseHandler = dialog;
        setUpView(context);
    }

    private void setUpView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.purchase_coins_dialog_layout, null);
        LinearLayout listRoot = (LinearLayout) rootView.findViewById(R.id.purchae_list);

        // applyGiftConfig runs before any of the AppSettings gift values below are read.
        AppInitializer.applyGiftConfig(context);
        // With gifts enabled, the coin, import and clear entries are each hidden when their count
        // is 0 and otherwise show the count, so 3 imports shows "x3". With gifts disabled, the
        // whole gift block is hidden.
        if (AppSettings.giftEnabled) {
            if (AppSettings.giftCoins != 0) {
                ((TextView)listRoot.findViewById(R.id.gift_coin)).setText(PriceFormatter.format(AppSettings.giftCoins));
            } else {
                listRoot.findViewById(R.id.gift_coin).setVisibility(View.GONE);
            }

            if (AppSettings.giftImports != 0) {
                ((TextView)listRoot.findViewById(R.id.gift_import)).setText("x" + AppSettings.giftImports);
            } else {
                listRoot.findViewById(R.id.gift_import).setVisibility(View.GONE);
            }

            if (AppSettings.giftClears != 0) {
                ((TextView)listRoot.findViewById(R.id.gift_clear)).setText("x" + AppSettings.giftClears);
            } else {
                listRoot.findViewById(R.id.gift_clear).setVisibility(View.GONE);
            }
            // The gift store view uses the same handler as the commodity rows.
            listRoot.findViewById(R.id.gift_store).setOnClickListener(purchaseHandler);
            ((TextView)listRoot.findViewById(R.id.gift_price)).setText(purchaseHandler.getGiftPrice());
        } else {
            listRoot.findViewById(R.id.gift).setVisibility(View.GONE);
        }

        Commodity[] commodities = purchaseHandler.getCommodities();
        // An empty commodity array leaves only the gift block and the no_thanks button.
        for (Commodity commodity : commodities) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_coins_item, null);
            // Inflating with a null parent drops the row layout's own root layout params, so full
            // width and wrapped height are set here explicitly.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);
            ImageView levelView = (ImageView)itemView.findViewById(R.id.level);
            levelView.setImageResource(commodity.getLevelIcon());
            TextView coinText = (TextView)itemView.findViewById(R.id.coins);
            coinText.setText(PriceFormatter.format(commodity.getCoins()));

            TextView priceText = (TextView)itemView.findViewById(R.id.price);
            priceText.setText(commodity.getPrice());
            View mask = itemView.findViewById(R.id.mask);
            // The mask view takes the commodity's view id, so the shared handler receives a view
            // whose id tells the commodities apart.
            mask.setId(commodity.getViewId());
            mask.setOnClickListener(purchaseHandler);
            listRoot.addView(itemView);

            // A divider follows every row, the last one included; its height is dimen_1dp
            // converted to whole pixels.
            View divider = new View(context);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_1dp));
            divider.setLayoutParams(lp2);
            divider.setBackgroundColor(getContext().getResources().getColor(R.color.divider_color));
            listRoot.addView(divider);
        }

        rootView.findViewById(R.id.no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned in create() before the view becomes visible.
                dialog.dismiss();
            }
        });

        setView(rootView);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        // The handler gets the dialog only after show(), so it holds the displayed instance.
        purchaseHandler.setDialog(dialog);
        return dialog;
    }
}
