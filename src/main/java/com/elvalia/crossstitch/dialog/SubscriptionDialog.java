/*
 * Shows monthly and yearly subscription offers priced from BillingManager's subscription details,
 * and reports a tap on either one to a SubscriptionListener before dismissing. The constructor
 * reads the prices once through updatePrices, so the texts of an already built dialog never change
 * afterwards. create() dims and shows the dialog and stores it so onClick can dismiss it.
 */
package com.elvalia.crossstitch.dialog;

import android.content.Context;
import android.graphics.Paint;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.util.PriceFormatter;

import java.math.BigDecimal;
import java.util.Map;

public class SubscriptionDialog extends AlertDialog.Builder implements View.OnClickListener {

    private SubscriptionListener listener;
    private TextView monthlyPriceText;
    private TextView monthlyPriceSaleText;
    private TextView yearlyPriceText;
    private TextView yearlyPriceSaleText;
    private AlertDialog dialog;

    public SubscriptionDialog(Context context) {
        super(context);
        setUpView(context);
    }

    private void setUpView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_sub, null);

        monthlyPriceSaleText = (TextView) rootView.findViewById(R.id.monthly_price_sale);
        monthlyPriceText = (TextView) rootView.findViewById(R.id.monthly_price);
        yearlyPriceSaleText = (TextView) rootView.findViewById(R.id.yearly_price_sale);
        yearlyPriceText = (TextView) rootView.findViewById(R.id.yearly_price);

        rootView.findViewById(R.id.monthly).setOnClickListener(this);
        rootView.findViewById(R.id.yearly).setOnClickListener(this);
        rootView.findViewById(R.id.close).setOnClickListener(this);

        updatePrices();

        setView(rootView);
    }

    private void updatePrices() {
        BillingManager.getInstance().queryPurchases(false);
        Map<String, SkuDetails> details = BillingManager.getInstance().getSubsDetails();
        // setFlags replaces the paint's flags, leaving only strike-through and anti-aliasing on
        // these two views.
        monthlyPriceText.getPaint().setFlags( Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        yearlyPriceText.getPaint().setFlags( Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        SkuDetails monthlyDetail = details.get(BillingManager.SUBSCRIPTION_MONTHLY);
        if (null != monthlyDetail) {
            // The monthly price fills both sale texts. The yearly lookup below runs afterwards, so
            // a present yearly detail overwrites the yearly sale text; with only a monthly detail,
            // the yearly sale text shows the monthly price.
            monthlyPriceSaleText.setText(monthlyDetail.getPrice());

            yearlyPriceSaleText.setText(monthlyDetail.getPrice());
            // twelve monthly payments, shown struck through next to the yearly price
            final String yearText = PriceFormatter.currencyOf(monthlyDetail.getPrice()) + BigDecimal.valueOf(monthlyDetail.getPriceAmountMicros() * 12L / 1000000F).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            // getPriceAmountMicros() times 12 is divided by 1,000,000 and rounded half-up to two
            // places, after the formatted getPrice() text. For example, 4990000 gives 59.88.
            yearlyPriceText.setVisibility(View.VISIBLE);
            // The struck-through yearly text is made visible only when a monthly detail exists;
            // otherwise it keeps the layout's visibility.
            yearlyPriceText.setText(yearText);
        }

        SkuDetails yearDetail = details.get(BillingManager.SUBSCRIPTION_YEARLY);
        // Without a yearly detail, the yearly sale text keeps the monthly price or, when neither
        // detail exists, the layout's text.
        if (null != yearDetail) {
            yearlyPriceSaleText.setText(yearDetail.getPrice());
        }
    }

    @Override
    public void onClick(View v) {
        // close has no case, so it only dismisses. dialog is null until create() runs.
        if (listener != null) {
            // Callbacks fire before the dismiss below, while the dialog is still showing.
            switch (v.getId()) {
                case R.id.monthly:
                    listener.onMonthlyClick();
                    break;
                case R.id.yearly:
                    listener.onYearlyClick();
                    break;
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The listener is read at click time, so it can be set before or after create().
     */
    public void setListener(SubscriptionListener listener) {
        this.listener = listener;
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.9f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        return dialog;
    }

    /**
     * Each method is called once per matching tap, just before the dialog is dismissed.
     */
    public interface SubscriptionListener {

        void onMonthlyClick();
        void onYearlyClick();

    }

}
