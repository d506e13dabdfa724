// Stand-in for Google Play Billing (1.x-style API that BillingManager calls). Nothing is fetched and
// nothing is charged: the connection succeeds, the store lists none of the SKUs asked for (no details,
// so no price is known), and a purchase ends unpaid (ERROR). Only a test's own call to
// approveNextPurchaseForTest makes the next purchase succeed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * A test-only hook, not in the library. It is shared by all clients and cleared by the first
     * matching purchase.
     */
    private static String approvedSku;
    /** Owned purchases by SKU type; kept per process, like the store's account. */
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<Purchase>> history = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the next purchase of this SKU is paid. The app never calls it. */
    public static void approveNextPurchaseForTest(String sku) {
        approvedSku = sku;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, list);
            }
        });
    }

    /**
     * Unlike the library, no purchase screen opens and the activity is unused. The outcome arrives
     * only through the listener, and the return is always OK.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        final boolean paid = params.getSku().equals(approvedSku);
        if (paid) {
            approvedSku = null;
            Purchase purchase = new Purchase(params.getSku(), UUID.randomUUID().toString());
            bought.add(purchase);
            list(owned, params.getSkuType()).add(purchase);
            list(history, params.getSkuType()).add(purchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(paid ? BillingResponse.OK : BillingResponse.ERROR, paid ? bought : null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(list(owned, skuType)));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>(list(history, skuType));
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean found = false;
        for (Purchase p : list(owned, SkuType.INAPP)) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                list(owned, SkuType.INAPP).remove(p);
                found = true;
                break;
            }
        }
        final int code = found ? BillingResponse.OK : BillingResponse.ITEM_UNAVAILABLE;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static List<Purchase> list(Map<String, List<Purchase>> map, String skuType) {
        List<Purchase> l = map.get(skuType);
        if (l == null) {
            l = new ArrayList<>();
            map.put(skuType, l);
        }
        return l;
    }
}
