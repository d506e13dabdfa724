/*
 * Subscription screen that shows monthly and yearly prices from BillingManager's cached details,
 * starts a purchase flow when a plan is tapped, and handles the billing callbacks it registers
 * for. initViews binds the price labels and click targets before initData fills them in. When a
 * subscription is enabled, the screen saves the premium flag, returns RESULT_OK to the caller and
 * closes; a purchase error shows a dialog instead. The listener passed with each purchase flow is
 * removed again in onDestroy.
 */
package com.elvalia.crossstitch.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.PriceFormatter;

import java.math.BigDecimal;
import java.util.Map;

public class SubscribeActivity extends BaseActivity implements View.OnClickListener, BillingManager.PurchaseListener {

  private TextView monthlyPriceSale, monthlyPrice, yearlyPriceSale, yearlyPrice;

  @Override protected int getLayoutId() {
    return R.layout.activity_sub;
  }

  @Override protected void initViews() {
    monthlyPriceSale = (TextView) findViewById(R.id.monthly_price_sale);
    monthlyPrice = (TextView) findViewById(R.id.monthly_price);
    yearlyPriceSale = (TextView) findViewById(R.id.yearly_price_sale);
    yearlyPrice = (TextView) findViewById(R.id.yearly_price);
    findViewById(R.id.monthly).setOnClickListener(this);
    findViewById(R.id.yearly).setOnClickListener(this);
    findViewById(R.id.close).setOnClickListener(this);
  }

  @Override protected void initData() {
    BillingManager.getInstance().queryPurchases(false);
    Map<String, SkuDetails> details = BillingManager.getInstance().getSubsDetails();
    // On small screens the info panel is narrowed to half the screen width, and the diamond image
    // gets a left margin that centres it in that half: with w = 720 and a 200 px drawable, margin
    // = (360 - 200) / 2 = 80.
    if (isSmallScreen()) {
      int w = getResources().getDisplayMetrics().widthPixels;
      View info = findViewById(R.id.info);
      ViewGroup.LayoutParams lp = info.getLayoutParams();
      if (lp != null) lp.width = w / 2;
      ImageView diamond = (ImageView) findViewById(R.id.diamond);
      int margin = (w / 2 - diamond.getDrawable().getIntrinsicWidth()) / 2;
      // The margin is applied only when the image's LayoutParams are FrameLayout ones.
      if (diamond.getLayoutParams() instanceof FrameLayout.LayoutParams) {
        ((FrameLayout.LayoutParams) diamond.getLayoutParams()).setMargins(margin, 0, 0, 0);
      }
    }
    // setFlags replaces every paint flag, so anti-aliasing is set again next to the strike-through
    // used for the crossed-out reference prices.
    monthlyPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    yearlyPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    SkuDetails detailsMonth = details.get(BillingManager.SUBSCRIPTION_MONTHLY);
    if (detailsMonth != null) {
      monthlyPriceSale.setText(detailsMonth.getPrice());
      // The yearly sale label starts with the monthly price and keeps it unless yearly details are
      // found below.
      yearlyPriceSale.setText(detailsMonth.getPrice());
      //set yearly price
      String price = PriceFormatter.currencyOf(detailsMonth.getPrice()) + BigDecimal.valueOf(((detailsMonth.getPriceAmountMicros() * 12L) / 1000000f))
          .setScale(2, BigDecimal.ROUND_HALF_UP)
          .toString();
      // The crossed-out yearly price built above is twelve monthly payments: 2,990,000 micros × 12
      // = 35,880,000, divided by 10^6 gives 35.88, rounded half up to two places and prefixed with
      // the currency taken from the monthly price string.
      yearlyPrice.setVisibility(View.VISIBLE);
      yearlyPrice.setText(price);
    }
    SkuDetails detailsYear = details.get(BillingManager.SUBSCRIPTION_YEARLY);
    if (detailsYear != null) {
      yearlyPriceSale.setText(detailsYear.getPrice());
    }
  }

  @Override protected void setupToolbarTitle() {

  }

  @Override public boolean hasToolbar() {
    return false;
  }

  @Override public void onPurchaseSuccess(int code, String sku) {

  }

  /**
   * errorId is a string resource id. The dialog is shown only while isResumedAndAlive() is true.
   */
  @Override public void onPurchaseError(int errorId) {
    if (isResumedAndAlive()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeActivity.this);
      builder.setMessage(errorId);
      builder.setPositiveButton(R.string.sure, null);
      AlertDialog dialog = builder.show();
      // getButton returns the button only after the dialog has been created, so the colour is set
      // after show().
      Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      positiveButton.setTextColor(getResources().getColor(R.color.dialog_posi));
    }
  }

  /**
   * This needs a non-null sku, an enabled subscription and AppSettings.subscriptionEnabled. The
   * premium flag AppSettings.isVip is persisted as "vip_user", and the caller gets RESULT_OK with
   * "sub" = true.
   */
  @Override public void onSubscriptionChanged(boolean isSubscriptionEnabled, String sku) {
    if (sku != null && isSubscriptionEnabled && AppSettings.subscriptionEnabled) {
      PrefsUtil.putBoolean(this, "vip_user", true);
      AppSettings.isVip = true;
      Intent intent = new Intent();
      intent.putExtra("sub", true);
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      // Close goes through onBackPressed so it gets the same slide-out animation as the back key.
      case R.id.close:
        onBackPressed();
        break;
      case R.id.monthly:
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_MONTHLY, this, false);
        break;
      case R.id.yearly:
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_YEARLY, this, false);
        break;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // No enter animation and the activity_bottom_out exit animation replace the default
    // transition; this runs after super.onBackPressed has started finishing the activity.
    overridePendingTransition(0, R.anim.activity_bottom_out);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Removes this activity from BillingManager, matching the listener handed to
    // launchPurchaseFlow.
    BillingManager.getInstance().removeListener(this);
  }
}
