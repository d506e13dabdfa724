/*
 * Sells consumable coin packs, an optional gift pack and two subscriptions through the Play
 * Billing client, kept as one lazily created instance. The constructor starts the connection, and
 * a successful setup refreshes current subscriptions, purchase history of both types and product
 * details. A purchase begins in launchPurchaseFlow, which stores the caller's listener and the
 * product type. The client then calls onPurchasesUpdated, which passes results to handlePurchases.
 * In-app purchases are consumed and credited in onConsumeResponse, while subscription results
 * update the subscribed flag and broadcast the change. The listener field is one shared slot that
 * is cleared after each outcome.
 */
package com.elvalia.crossstitch.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.widget.Commodity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the client's purchase listener and the consume callback, so every purchase result
 * and every consume result in the app passes through this one instance.
 */
public class BillingManager implements ConsumeResponseListener, PurchasesUpdatedListener {

    public static String SUBSCRIPTION_MONTHLY = "monthly";
    public static String SUBSCRIPTION_YEARLY = "yearly";
    public static String GIFT_SKU = "gift";
    /**
     * handlePurchases counts any owned subscription whose sku appears in this array as an active
     * subscription, and querySkuDetails asks for exactly these ids.
     */
    public static String[] SUBSCRIPTION_SKUS = new String[]{SUBSCRIPTION_MONTHLY, SUBSCRIPTION_YEARLY};

    /**
     * Only these ids, plus the gift sku when one is set, are queried for in-app details, so a
     * Commodity whose sku is not listed here never gets a price in PurchaseDialog.
     */
    private static final String[] COIN_SKUS = new String[]{
            "coins_level1",
            "coins_level2",
            "coins_level3",
            "coins_level4"};

    private static BillingManager instance;
    private BillingClient billingClient;

    /**
     * Set while the constructor's connection is pending and cleared by either setup callback;
     * while it is set, launchPurchaseFlow refuses to start a purchase.
     */
    private boolean connecting;
    /**
     * Holds the product type of the flow launched most recently. onPurchasesUpdated receives no
     * type of its own, so it uses this value to choose between consuming and subscription
     * handling.
     */
    public boolean inAppMode = true;
    /**
     * Holds the single screen waiting for a purchase result. Each launch replaces it and each
     * delivered outcome clears it, so only the latest caller is notified.
     */
    public PurchaseListener listener;
    /**
     * Filled by querySkuDetails callbacks and keyed by sku. Entries arrive asynchronously, so a
     * read made right after a query sees only earlier results.
     */
    private Map<String, SkuDetails> inAppDetails = new HashMap<>();
    private Map<String, SkuDetails> subsDetails = new HashMap<>();
    /**
     * Maps a purchase token to its sku, because onConsumeResponse receives only the token.
     * handlePurchases adds entries, and nothing here removes them.
     */
    private Map<String, String> skuMap = new HashMap<>();

    private BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // After a successful setup, subscription state is restored first, past buyers of
                // either type are marked VIP from history, and then prices for both types are
                // loaded.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    queryPurchases(false);
                    checkOwnedPurchases(false);
                    checkOwnedPurchases(true);

                    querySkuDetails(true);
                    querySkuDetails(false);
                }
                // Cleared whatever the outcome, so a failed setup does not block
                // launchPurchaseFlow, which then starts its own connection.
                connecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
            }
        });
    }

    /**
     * Creates the instance early so that connecting and detail queries start before the first
     * purchase screen appears; getInstance creates it in the same way on demand.
     */
    public static void init() {
        if (instance == null) {
            instance = new BillingManager(CrossStitchApplication.getInstance());
        }
    }

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager(CrossStitchApplication.getInstance());
        }
        return instance;
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            int coins = 0;
            // The sku is null when the token was never recorded. In that case neither branch
            // matches, 0 coins are added, but the VIP flag and the notification below still run.
            String sku = skuMap.get(purchaseToken);
            // The gift pack also grants imports and clears, and it turns the gift offer off both
            // in memory and in preferences so it is not offered again.
            if (AppSettings.giftSku != null && AppSettings.giftSku.equals(sku)) {
                UserStats.addImports(AppSettings.giftImports);
                UserStats.addClears(AppSettings.giftClears);
                AppSettings.giftEnabled = false;
                PrefsUtil.putBoolean(CrossStitchApplication.getInstance(), "gift", false);
                coins = AppSettings.giftCoins;
            } else {
                // Other skus take their coin amount from the first Commodity with the same sku; an
                // unknown sku leaves coins at 0.
                for (Commodity co : Commodity.values()) {
                    if (co.getSku().equals(sku)) {
                        coins = co.getCoins();
                        break;
                    }
                }
            }
            UserStats.addCoins(coins);
            // Any successful consume marks the user as VIP, both in preferences and in memory.
            PrefsUtil.putBoolean(CrossStitchApplication.getInstance(), "vip_user", true);
            AppSettings.isVip = true;
            if (listener != null) {
                listener.onPurchaseSuccess(coins, skuMap.get(purchaseToken));
            } else {
                Intent intent = new Intent();
                intent.setAction("com.elvalia.crossstitch.show_get_coins_dialog_action");
                intent.putExtra("coins", coins);
                CrossStitchApplication.getInstance().sendBroadcast(intent);
            }
        }
        // Also cleared on failure, so an old listener never receives a later result.
        listener = null;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED is handled like OK, so a purchase left unconsumed is consumed and
        // credited now. OK with a null list falls to the error branch.
        if ((responseCode == BillingClient.BillingResponse.OK ||
                responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) &&
                purchases != null) {
            handlePurchases(inAppMode, purchases);
        } else {
            // A user cancel only clears the listener; every other failure shows buy_fail.
            if (responseCode != BillingClient.BillingResponse.USER_CANCELED && listener != null) {
                listener.onPurchaseError(R.string.buy_fail);
            }
            listener = null;
        }
    }

    public void querySkuDetails(boolean inApp) {
        List<String> skuList = new ArrayList<>();
        if (inApp) {
            Collections.addAll(skuList, COIN_SKUS);
            if (AppSettings.giftSku != null) {
                skuList.add(AppSettings.giftSku);
            }
        } else {
            Collections.addAll(skuList, SUBSCRIPTION_SKUS);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // The in-app query covers the coin packs plus the gift sku when it is configured;
        // otherwise it covers the two subscriptions.
        params.setSkusList(skuList).setType(inApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Results are stored by the type each detail reports. A failed query keeps earlier
                // cached entries, and new results overwrite entries by sku.
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        if (BillingClient.SkuType.INAPP.equals(details.getType())) {
                            inAppDetails.put(details.getSku(), details);
                        } else {
                            subsDetails.put(details.getSku(), details);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns false when the client is still connecting, not ready, or fails to launch. It returns
     * true when the flow launched, and also when the item is already owned, because buying is left
     * unchanged on that path.
     */
    public boolean launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener, boolean isInApp) {
        boolean buying = true;
        // During the first connection the caller is told to try soon, and the listener is not
        // stored.
        if (connecting) {
            // Billing client is connecting to Play Store
            if (listener != null) {
                listener.onPurchaseError(R.string.try_soon);
            }
            return false;
        }
        if (billingClient.isReady()) {
            // The listener and the mode are stored before launching because the result arrives
            // later, in onPurchasesUpdated.
            this.listener = listener;
            inAppMode = isInApp;
            BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(isInApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS).build();
            int responseCode = billingClient.launchBillingFlow(activity, params);
            if (responseCode == BillingClient.BillingResponse.OK) {
                return true;
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                // For an owned item this refreshes owned purchases of that type; for in-app items
                // that consumes and credits them. It then reports already_owned.
                queryPurchases(isInApp);
                if (listener != null) {
                    listener.onPurchaseError(R.string.already_owned);
                }
            } else {
                buying = false;
                if (listener != null) {
                    listener.onPurchaseError(R.string.fail_init_buy);
                }
            }
        } else {
            // When the client is not ready, a new connection is started and
            // play_store_not_installed is reported at once. The caller has to retry after setup,
            // which refreshes subscriptions and prices but not history.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        queryPurchases(false);
                        querySkuDetails(true);
                        querySkuDetails(false);
                    }
                    connecting = false;
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connecting = false;
                }
            });
            if (listener != null) {
                listener.onPurchaseError(R.string.play_store_not_installed);
            }
            buying = false;
        }
        return buying;
    }

    public void queryPurchases(boolean isInApp) {
        // Uses the client's synchronous cached query. Only an OK result goes on to handlePurchases
        // with the same type; anything else changes nothing.
        Purchase.PurchasesResult result = billingClient.queryPurchases(isInApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            handlePurchases(isInApp, result.getPurchasesList());
        }
    }

    /**
     * For in-app items, every token is recorded and consumed, and crediting happens later in
     * onConsumeResponse. For subscriptions, the user counts as subscribed if any purchase has a
     * known subscription sku, and the first such purchase sets subsSku.
     */
    private void handlePurchases(boolean inApp, List<Purchase> purchases) {
        boolean isSubscribed = false;
        String subsSku = null;
        // A null list clears the pending listener so it is not notified later.
        if (purchases == null) {
            listener = null;
            return;
        }
        if (inApp) {
            for (Purchase purchase : purchases) {
                skuMap.put(purchase.getPurchaseToken(), purchase.getSku());
                billingClient.consumeAsync(purchase.getPurchaseToken(), BillingManager.this);
            }
        } else {
            for (Purchase purchase : purchases) {
                if (!isSubscribed) {
                    for (String subsSKu : SUBSCRIPTION_SKUS) {
                        if (subsSKu.equals(purchase.getSku())) {
                            isSubscribed = true;
                            subsSku = subsSKu;
                            break;
                        }
                    }
                }
            }
            // Only a change from the stored flag is saved, broadcast and reported. For example, a
            // stored true with no matching purchase flips to false and sends subscribe_action,
            // while a repeat of the same state stays silent.
            boolean notify = isSubscribed != AppSettings.isSubscribed;
            if (notify) {
                AppSettings.isSubscribed = isSubscribed;
                PrefsUtil.putBoolean(CrossStitchApplication.getInstance(), "subscribe_user", AppSettings.isSubscribed);
                Intent intent = new Intent();
                intent.setAction("com.elvalia.crossstitch.subscribe_action");
                CrossStitchApplication.getInstance().sendBroadcast(intent);
                if (listener != null) {
                    listener.onSubscriptionChanged(notify, subsSku);
                }
            }
            // Subscription handling always ends the pending purchase, whether or not the state
            // changed.
            listener = null;
        }
    }

    public void checkOwnedPurchases(final boolean inApp) {
        // History includes consumed items, so any past purchase of the type marks the user VIP. A
        // gift sku found in in-app history turns the gift offer off.
        billingClient.queryPurchaseHistoryAsync(inApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (purchasesList.size() > 0) {
                        PrefsUtil.putBoolean(CrossStitchApplication.getInstance(), "vip_user", true);
                        AppSettings.isVip = true;
                    }
                    if (inApp && AppSettings.giftSku != null) {
                        for (Purchase purchase : purchasesList) {
                            if (AppSettings.giftSku.equals(purchase.getSku())) {
                                AppSettings.giftEnabled = false;
                                PrefsUtil.putBoolean(CrossStitchApplication.getInstance(), "gift", false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the live map that the detail callbacks keep filling, not a copy.
     */
    public Map<String, SkuDetails> getInAppDetails() {
        return inAppDetails;
    }

    public Map<String, SkuDetails> getSubsDetails() {
        return subsDetails;
    }

    /**
     * Clears the slot only if it still belongs to the caller, so a closing screen does not drop
     * another screen's pending purchase.
     */
    public void removeListener(PurchaseListener listener) {
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    /**
     * onPurchaseError receives a string resource id, and onPurchaseSuccess receives the credited
     * coin count together with the consumed sku.
     */
    public interface PurchaseListener {
        void onPurchaseSuccess(int count, String purchasedSku);

        void onPurchaseError(int msg);

        void onSubscriptionChanged(boolean changed, String subSku);
    }
}
