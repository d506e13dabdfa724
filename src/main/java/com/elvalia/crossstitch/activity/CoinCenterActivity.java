/*
 * Coin store screen that lists the Commodity coin packs with prices from BillingManager,
 * optionally preceded by a subscription row and a gift-pack row, and launches purchase flows from
 * them. The row layout depends on three AppSettings flags that the adapter reads on every call, so
 * the position arithmetic in getItemViewType, getItemCount, onBindViewHolder and onPurchaseSuccess
 * must stay in step. The activity is also the purchase and subscription listener: it refreshes the
 * coin balance, shows a reward dialog and redraws rows when a gift or subscription purchase
 * completes.
 */
package com.elvalia.crossstitch.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.dialog.SubscriptionDialog;
import com.elvalia.crossstitch.manager.AppInitializer;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.SubscriptionChecker;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.widget.Commodity;

import java.util.Map;

public class CoinCenterActivity extends BaseActivity implements SubscriptionDialog.SubscriptionListener, BillingManager.PurchaseListener {

    private Commodity[] commodities;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private TextView remainCoins;
    /**
     * Pixel gap added above each item in the first row by the item decoration.
     */
    private int itemSpacing;
    /**
     * Number of items in the first row: one for the portrait list, two for the two-column
     * landscape grid.
     */
    private int topRowCount;

    @Override
    protected void initData() {

        itemSpacing = getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
        if (portrait) {
            topRowCount = 1;
        } else {
            topRowCount = 2;
        }
        AppInitializer.applyGiftConfig(this);
        remainCoins.setText(PriceFormatter.format(UserStats.getCoins()));
        commodities = Commodity.values();
        BillingManager.getInstance().queryPurchases(false);
        BillingManager.getInstance().queryPurchases(true);
        BillingManager.getInstance().querySkuDetails(true);
        // Prices are read from getInAppDetails at this moment; a pack whose SKU has no entry shows
        // the R.string.buy_ label instead.
        Map<String, SkuDetails> details = BillingManager.getInstance().getInAppDetails();
        for (Commodity commodity : commodities) {
            SkuDetails detail = details.get(commodity.getSku());
            if (detail != null) {
                commodity.setPrice(detail.getPrice());
                commodity.setPriceDetail(detail.getPriceCurrencyCode());
            } else {
                commodity.setPrice(getString(R.string.buy_));
            }
        }
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder;
                if (viewType == SUB) {
                    View view = inflater.inflate(R.layout.coin_center_sub, null);
                    // The row is inflated without a parent, so it may have no layout params;
                    // forcing MATCH_PARENT width makes it span the whole list.
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    if (params == null) {
                        params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    } else {
                        params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    }
                    view.setLayoutParams(params);
                    holder = new SubHolder(view);
                } else if (viewType == GIFT) {
                    View view = inflater.inflate(R.layout.coin_center_gift, null);
                    holder = new GiftHolder(view);
                } else {
                    View view = inflater.inflate(R.layout.coin_center_item, null);
                    holder = new CommodityHolder(view);
                }

                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Only commodity rows are bound here; the gift and subscription rows are filled in
                // their holder constructors.
                if (getItemViewType(position) == COMMODITY) {
                    CommodityHolder commodityHolder = (CommodityHolder) holder;
                    // offset counts the header rows before the first commodity. With gift on,
                    // subscription on and the sub header off, positions 0 and 1 are headers and
                    // position 2 binds commodity index 0.
                    int offset = 0;
		            if(AppSettings.giftEnabled){
		                offset++;
		            }
                    if(AppSettings.subHeaderEnabled || !AppSettings.subscriptionEnabled){
                        // no sub
                    }else{
                        offset++;
                    }
                    int index = position - offset;
                    commodityHolder.bind(index);
                }
            }

            // View type constants; the values only need to differ from each other.
            private static final int COMMODITY = 0;
            private static final int SUB = 99;
            private static final int GIFT = 49;

            @Override
            public int getItemViewType(int position) {
                // When no subscription row is shown (sub header on, or subscription off), the gift
                // row, if enabled, takes position 0.
                if (AppSettings.subHeaderEnabled || !AppSettings.subscriptionEnabled)
                    if (AppSettings.giftEnabled && position == 0) {
                        return GIFT;
                    }
                // Otherwise the subscription row is at 0 and the gift row, if enabled, at 1.
                if (!AppSettings.subHeaderEnabled && AppSettings.subscriptionEnabled) {
                    if (position == 0) {
                        return SUB;
                    } else if (AppSettings.giftEnabled && position == 1) {
                        return GIFT;
                    }
                }
                return COMMODITY;
            }

            @Override
            public int getItemCount() {
                // Same header count as onBindViewHolder: gift on plus a subscription row gives 2 +
                // commodities.length items.
                int offset = 0;
                if (AppSettings.giftEnabled) {
                    offset++;
                }
                if (!AppSettings.subHeaderEnabled && AppSettings.subscriptionEnabled) {
                    offset++;
                }
                return offset + commodities.length;
            }
        };
        // Portrait uses a single-column list and landscape a two-column grid, matching
        // topRowCount.
        if (portrait) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the first row gets a top gap; in landscape, with topRowCount 2, adapter
                // positions 0 and 1 both receive itemSpacing.
                if (parent.getChildAdapterPosition(view) < topRowCount) {
                    outRect.top = itemSpacing;
                }
            }
        });
        // With the sub header on, the header image becomes the subscription banner and no SUB row
        // appears in the list.
        if (AppSettings.subHeaderEnabled) {
            ImageView header = ((ImageView) findViewById(R.id.header));
            header.setImageResource(R.drawable.coinstore_banner_sub);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_coins_center;
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        remainCoins = (TextView) findViewById(R.id.remain_coins);
    }

    @Override
    public void finish() {
        super.finish();
        // Exits with the bottom-out animation and no enter animation for the screen below.
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the BillingManager singleton so purchase callbacks stop reaching this
        // activity after destruction.
        BillingManager.getInstance().removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 874 is the request code SubHolder passes when starting SubscribeActivity; a result
            // with sub=true redraws the list.
            case 874:
                if (data != null && data.getBooleanExtra("sub", false)) {
                    adapter.notifyItemChanged(0);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    class CommodityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView priceText;
        private TextView title;
        private TextView message;
        private ImageView image;
        private TextView discount;
        /**
         * Index into commodities rather than the adapter position; bind sets it and onClick reads
         * it.
         */
        private int position;

        CommodityHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.img);
            title = (TextView) itemView.findViewById(R.id.title);
            message = (TextView) itemView.findViewById(R.id.message);
            priceText = (TextView) itemView.findViewById(R.id.price_text);
            discount = (TextView) itemView.findViewById(R.id.discount);
            itemView.findViewById(R.id.mask).setOnClickListener(this);
        }

        void bind(final int position) {
            this.position = position;
            Commodity commodity = commodities[position];
            image.setImageResource(commodity.getLevelIcon());
            title.setText(commodity.getTitle());
            message.setText(commodity.getMessage());
            priceText.setText(commodity.getPrice());
            discount.setText(commodity.getDiscount());

        }

        @Override
        public void onClick(View v) {
            // Coin packs pass true as the last argument; the subscription launches in
            // onMonthlyClick and onYearlyClick pass false.
            BillingManager.getInstance().launchPurchaseFlow(CoinCenterActivity.this, commodities[position].getSku(), CoinCenterActivity.this, true);
        }
    }

    class GiftHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        GiftHolder(View view) {
            super(view);
            // In the landscape grid the gift card and its first child are stretched to the full
            // cell height.
            if (!portrait){
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params !=null){
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                ViewGroup.LayoutParams childAt0Params = ((ViewGroup) view).getChildAt(0).getLayoutParams();
                if (childAt0Params !=null){
                    childAt0Params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                view.requestLayout();
            }
            // Each gift part with a zero amount is hidden rather than shown as zero; import and
            // clear counts are shown as x followed by the number.
            if (AppSettings.giftCoins != 0) {
                ((TextView) view.findViewById(R.id.gift_coin)).setText(PriceFormatter.format(AppSettings.giftCoins));
            } else {
                view.findViewById(R.id.gift_coin).setVisibility(View.GONE);
            }
            if (AppSettings.giftImports != 0) {
                ((TextView) view.findViewById(R.id.gift_import)).setText(String.format("x%1$d",AppSettings.giftImports));
            } else {
                view.findViewById(R.id.gift_import).setVisibility(View.GONE);
            }
            if (AppSettings.giftClears != 0) {
                ((TextView) view.findViewById(R.id.gift_clear)).setText(String.format("x%1$d",AppSettings.giftClears));
            } else {
                view.findViewById(R.id.gift_clear).setVisibility(View.GONE);
            }
            // The gift price is read once, when the holder is built; onPurchaseSuccess redraws the
            // list after a gift purchase.
            SkuDetails detail = BillingManager.getInstance().getInAppDetails().get(AppSettings.giftSku);
            if (detail != null) {
                ((TextView) view.findViewById(R.id.gift_price)).setText(detail.getPrice());
            } else {
                ((TextView) view.findViewById(R.id.gift_price)).setText(R.string.buy_);
            }



            view.findViewById(R.id.gift_store).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            BillingManager.getInstance().launchPurchaseFlow(CoinCenterActivity.this, AppSettings.giftSku, CoinCenterActivity.this, true);
        }
    }

    class SubHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SubHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.sub_store).setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Either check being true shows the SubscriptionDialog, whose monthly and yearly
            // choices come back through onMonthlyClick and onYearlyClick; otherwise
            // SubscribeActivity opens, and its result is handled in onActivityResult.
            if ((portrait && SubscriptionChecker.shouldShowDialogInPortrait(getBaseContext())) || SubscriptionChecker.shouldShowDialog(CoinCenterActivity.this)) {
                SubscriptionDialog dialog = new SubscriptionDialog(CoinCenterActivity.this);
                dialog.setListener(CoinCenterActivity.this);
                dialog.create();
            } else {
                startActivityForResult(new Intent(getBaseContext(), SubscribeActivity.class), 874);
                overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
            }
        }

    }

    @Override
    protected void setupToolbarTitle() {
        toolbar.setTitle(R.string.coin_store);
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public void onMonthlyClick() {
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_MONTHLY, this, false);
    }

    @Override
    public void onYearlyClick() {

        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_YEARLY, this, false);
    }

    @Override
    public void onPurchaseError(int resId) {
        // The error dialog is shown only while the activity is resumed and not destroyed, because
        // a dialog cannot be shown on a finished activity.
        if (isResumedAndAlive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(resId);
            builder.setPositiveButton(R.string.sure, null);
            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.dialog_posi));
        }
    }

    @Override
    public void onPurchaseSuccess(int coins, String productId) {
        // A gift purchase redraws the gift row: position 1 when the subscription row comes before
        // it, otherwise 0.
        if (AppSettings.giftSku != null && AppSettings.giftSku.equals(productId)) {
            int offset = 0;
            if (!AppSettings.subHeaderEnabled) {
	            if(AppSettings.subscriptionEnabled){
		            offset++;
	            }
            }
            adapter.notifyItemChanged(offset);
            adapter.notifyDataSetChanged();
        }
        // The reward dialog needs a live activity, but the balance text below is updated either
        // way.
        if (isResumedAndAlive()) {
            new AnimatedDialog.Builder(this).setCoins(coins).show();
        }
        remainCoins.setText(PriceFormatter.format(UserStats.getCoins()));
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, String sku) {
        // Acts only on an active subscription that has a SKU, and only with the sub header on; the
        // VIP flag is then stored in prefs and in AppSettings, and the list is redrawn.
        if (sku != null && subscribed) {
            if (AppSettings.subHeaderEnabled){
                PrefsUtil.putBoolean(this, "vip_user", true);
                AppSettings.isVip = true;
                adapter.notifyItemChanged(0);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
