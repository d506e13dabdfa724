/*
 * Builds one configurable offer dialog. The constructor inflates the layout and wires the price,
 * free unpick, video ad, cancel and add_coins views. Chained setters store the type, price, thread
 * symbol and listener. create() runs updateViews to fill the texts and visibility for the chosen
 * type, then dims and shows the dialog. onClick maps each view to an OnPurchaseListener method and
 * dismisses afterwards; the sub and sub_cancel views are wired only when type 3 meets a subscribed
 * user.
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
import com.elvalia.crossstitch.ad.AdManager;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.OnPurchaseListener;

/**
 * One dialog for three offers, chosen by type. price is the coin price shown. A click on any
 * wired view dismisses the dialog.
 */
public class TipDialog extends AlertDialog.Builder implements View.OnClickListener {

    private int type;
    private int price;
    private char threadSymbol;
    private TextView messageText;
    private TextView priceText;
    private OnPurchaseListener purchaseListener;
    private TextView titleText;
    private TextView totalCoinsText;
    private AlertDialog dialog;
    private View videoAdView;
    private TextView freeUnpickText;
    private ImageView imageView;
    private View warningView;
    /**
     * Kept because updateViews, which runs after construction, looks up the cancel and
     * subscription views again.
     */
    private View rootView;

    public TipDialog(Context context) {
        super(context);
        setUpView(context);
    }

    private void setUpView(Context context) {
        // This local shadows the rootView field; the field is assigned from it further down.
        View rootView = LayoutInflater.from(context).inflate(R.layout.tip_dialog_layout, null);

        priceText = (TextView) rootView.findViewById(R.id.price);
        totalCoinsText = (TextView) rootView.findViewById(R.id.total_coins);
        messageText = (TextView) rootView.findViewById(R.id.tip_msg);
        titleText = (TextView) rootView.findViewById(R.id.tip_title);
        imageView = (ImageView) rootView.findViewById(R.id.img);
        videoAdView = rootView.findViewById(R.id.video_ad);
        freeUnpickText = (TextView) rootView.findViewById(R.id.free_unpick);
        warningView = rootView.findViewById(R.id.warning);

        // The video ad and free unpick views are wired here regardless of type; updateViews
        // decides when they are made visible.
        videoAdView.setOnClickListener(this);
        freeUnpickText.setOnClickListener(this);
        priceText.setOnClickListener(this);

        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        rootView.findViewById(R.id.add_coins).setOnClickListener(this);

        this.rootView = rootView;

        setView(rootView);
    }

    /**
     * Setter values are read by updateViews in create(), so every setter must run before create().
     */
    public TipDialog setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * price fills the price button and the number in the unpick texts and in the protect message.
     */
    public TipDialog setPrice(int price) {
        this.price = price;
        return this;
    }

    /**
     * Used only by type 2, as the argument of the protect_thread title.
     */
    public TipDialog setThreadSymbol(char threadSymbol) {
        this.threadSymbol = threadSymbol;
        return this;
    }

    /**
     * The listener may stay null, in which case clicks only dismiss.
     */
    public TipDialog setPurchaseListener(OnPurchaseListener purchaseListeners) {
        this.purchaseListener = purchaseListeners;
        return this;
    }

    @Override
    public void onClick(View v) {
        // cancel and sub_cancel have no case, so they only dismiss. video_ad reports through
        // onFreeOption, the same as the free unpick button.
        switch (v.getId()) {
            // Each case checks the listener separately, so a null listener still lets the dismiss
            // below run.
            case R.id.price:
                if (purchaseListener != null) {
                    purchaseListener.onPayWithCoins();
                }
                break;
            case R.id.free_unpick:
                if (purchaseListener != null) {
                    purchaseListener.onFreeOption();
                }
                break;
            case R.id.video_ad:
                if (purchaseListener != null) {
                    purchaseListener.onFreeOption();
                }
                break;
            case R.id.add_coins:
                if (purchaseListener != null) {
                    purchaseListener.onAddCoins();
                }
                break;
            case R.id.sub:
                if (purchaseListener != null) {
                    purchaseListener.onSubscribe();
                }
                break;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void updateViews() {
        // The balance is read from UserStats when create() runs, not when the builder is
        // constructed.
        totalCoinsText.setText(PriceFormatter.format(UserStats.getCoins()));
        priceText.setText(PriceFormatter.format(price));

        // type values other than 1, 2 and 3 fill only the balance and the price.
        switch (type) {
            case 1: // unpick mistakes
                // The free unpick button is shown only for a positive clear count, so 2 gives "x2"
                // followed by the free string; with 0 it keeps the layout's visibility.
                if (UserStats.getClearNum() > 0) {
                    freeUnpickText.setVisibility(View.VISIBLE);
                    freeUnpickText.setText("x" + UserStats.getClearNum() + getContext().getResources().getString(R.string.free));
                }

                titleText.setText(String.format(getContext().getString(R.string.unpick_mistakes), price));
                messageText.setText(String.format(getContext().getString(R.string.unpick_msg), price));
                imageView.setImageResource(R.drawable.dialogs_unpick);
                break;
            case 2: // protect a thread
                // The title is formatted with threadSymbol and the message with price.
                titleText.setText(String.format(getContext().getString(R.string.protect_thread), threadSymbol));
                messageText.setText(String.format(getContext().getString(R.string.protect_ad_msg), price));

                // Ad readiness is checked once, during create(); nothing here enables the button
                // again if an ad becomes ready later.
                videoAdView.setVisibility(View.VISIBLE);
                // With no ad ready, the button is visible but disabled, so it cannot trigger
                // onFreeOption.
                if (!AdManager.isAdReady()) videoAdView.setEnabled(false);
                break;
            case 3: // remove ads
                // enableFeatures runs before AppSettings.isSubscribed is read below, in the same
                // order as the import dialog's setup.
                AppInitializer.enableFeatures();
                warningView.setVisibility(View.VISIBLE);
                titleText.setText(R.string.remove_ad_title);
                messageText.setText(R.string.remove_ad_msg);
                imageView.setImageResource(R.drawable.dialogs_removeads);

                // For subscribers, the plain cancel is swapped for sub_cancel plus a sub button,
                // both wired here; sub reaches onSubscribe, while sub_cancel only dismisses.
                // Non-subscribers keep the cancel wired in setUpView.
                if (AppSettings.isSubscribed) {
                    rootView.findViewById(R.id.cancel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.sub_cancel).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.sub_cancel).setOnClickListener(this);
                    rootView.findViewById(R.id.sub).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.sub).setOnClickListener(this);
                }
                break;
        }
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        // updateViews runs after super.create() but before show(), so the dialog first appears
        // with its final texts and visibility.
        updateViews();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

}
