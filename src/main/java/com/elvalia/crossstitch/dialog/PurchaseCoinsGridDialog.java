/*
 * Builds the same coin store as the list version, but places the commodities in a two-by-two grid
 * inside a RelativeLayout built around the center view. It uses the alert's positive button as the
 * dismiss button. The gift block is filled from AppSettings after applyGiftConfig runs, and
 * purchase clicks go straight to the PurchaseDialog handler. create() shows the dialog, restyles
 * the button and then hands the dialog to the handler.
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.manager.PurchaseDialog;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.widget.Commodity;

public class PurchaseCoinsGridDialog extends AlertDialog.Builder {

    private PurchaseDialog purchaseHandler;
    private AlertDialog dialog;

    public PurchaseCoinsGridDialog(Context context, PurchaseDialog dialog) {
        super(context);
        this.purchaseHandler = dialog;
        setUpView(context);
    }

    private void setUpView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.purchase_coins_dialog_layout, null);
        LinearLayout listRoot = (LinearLayout) rootView.findViewById(R.id.purchae_list);

        // Each gift entry with a count of 0 is hidden, and when gifts are disabled the whole gift
        // block is hidden.
        AppInitializer.applyGiftConfig(context);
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
            listRoot.findViewById(R.id.gift_store).setOnClickListener(purchaseHandler);
            ((TextView)listRoot.findViewById(R.id.gift_price)).setText(purchaseHandler.getGiftPrice());
        } else {
            listRoot.findViewById(R.id.gift).setVisibility(View.GONE);
        }

        RelativeLayout gridRelativeLayout = (RelativeLayout) listRoot.findViewById(R.id.relative_layout);
        // If dimen_2dp resolves to 4 pixels, cells sit 4 pixels from center and the second row
        // sits 8 pixels below the first.
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
        Commodity[] commodities = purchaseHandler.getCommodities();
        for (int i = 0; i < commodities.length; i++) {
            Commodity commodity = commodities[i];
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_coins_item, null);
            // The MATCH_PARENT width is bounded by the LEFT_OF or RIGHT_OF rule added below, so
            // each cell spans from the layout edge to center.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            // Index 0 sits left of center and takes the coins_store_align id, which indexes 2 and
            // 3 sit below. Index 1 sits right of center, and 2 and 3 fill the second row the same
            // way. Any index from 4 on matches no case, so it gets no placement rule and
            // RelativeLayout puts it at the top-left.
            switch (i){
                case 0:
                    itemView.setId(R.id.coins_store_align);
                    lp.addRule(RelativeLayout.LEFT_OF, R.id.center);
                    lp.rightMargin = margin;
                    break;
                case 1:
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.center);
                    lp.leftMargin = margin;
                    break;
                case 2:
                    lp.addRule(RelativeLayout.LEFT_OF, R.id.center);
                    lp.addRule(RelativeLayout.BELOW, R.id.coins_store_align);
                    lp.topMargin = margin * 2;
                    lp.rightMargin = margin;
                    break;
                case 3:
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.center);
                    lp.addRule(RelativeLayout.BELOW, R.id.coins_store_align);
                    lp.topMargin = margin * 2;
                    lp.leftMargin = margin;
                    break;
            }
            itemView.setLayoutParams(lp);
            ImageView levelView = (ImageView)itemView.findViewById(R.id.level);
            levelView.setImageResource(commodity.getLevelIcon());
            TextView coinText = (TextView)itemView.findViewById(R.id.coins);
            coinText.setText(PriceFormatter.format(commodity.getCoins()));

            TextView priceText = (TextView)itemView.findViewById(R.id.price);
            priceText.setText(commodity.getPrice());
            View mask = itemView.findViewById(R.id.mask);
            // The mask's id becomes the commodity's view id, so the handler can tell rows apart by
            // the clicked view's id.
            mask.setId(commodity.getViewId());
            mask.setOnClickListener(purchaseHandler);
            gridRelativeLayout.addView(itemView);
        }

        setView(rootView);

        // The label is set with a null listener. The button is restyled in create() after show().
        setPositiveButton(R.string.no_thanks, null);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        // getButton returns null until the dialog has been shown, so this restyling must follow
        // show(); the text color is a fixed ARGB value.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(0xff989898);
        button.setTypeface(Typeface.DEFAULT_BOLD);

        // The handler receives the dialog only once it is visible and restyled.
        purchaseHandler.setDialog(dialog);
        return dialog;
    }
}
