/*
 * Drives the coin store screen, the coin-pack dialog and the subscription screen, then checks the
 * coins, imports, clears, VIP flag and subscription flag each purchase leaves behind. Every test
 * starts from coinStore(), and rows() forces a layout so RecyclerView rows exist as children that
 * can be clicked. A purchase is paid only when BillingClient.approveNextPurchaseForTest has named
 * its product id first. Without that, the same click ends in the buy_fail dialog. All balances are
 * counted from the 1,000 coins the first test reads on screen.
 */
package com.elvalia.crossstitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.widget.Commodity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The coin store and the subscription over the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {

    /**
     * Starts.main() must run before the activity is built. The Starts.idle(300) after setup() lets
     * queued work finish, so the balance text and the list are filled before any test reads them.
     */
    private static CoinCenterActivity coinStore() throws Exception {
        Starts.main();
        CoinCenterActivity store = Robolectric.buildActivity(CoinCenterActivity.class).setup().get();
        Starts.idle(300);
        return store;
    }

    /**
     * Casts the found view to TextView, so id must name a TextView; a missing id gives a
     * NullPointerException instead of a clear failure.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static RecyclerView rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Measures and lays out the list at an exact 720 x 5000 so the RecyclerView binds its
        // first rows as real children. The tests index those rows by getChildAt, where 0 is the
        // subscription, 1 the gift and 2 the first pack.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(5000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        return list;
    }

    @Test
    public void coinStoreListsThePacksTheGiftAndTheSubscription() throws Exception {
        CoinCenterActivity store = coinStore();
        // The starting balance of 1000 is shown with a grouping separator.
        assertEquals("1,000", text(store, R.id.remain_coins));
        RecyclerView list = rows(store);
        assertEquals(2 + Commodity.values().length, list.getAdapter().getItemCount()); // subscription, gift, packs
        // The gift row's figures, 4,000 coins and x3 imports, are the same amounts the
        // gift-purchase test expects to be credited.
        assertEquals("4,000", ((TextView) list.getChildAt(1).findViewById(R.id.gift_coin)).getText().toString());
        assertEquals("x3", ((TextView) list.getChildAt(1).findViewById(R.id.gift_import)).getText().toString());
        assertEquals(store.getString(R.string.coins_title_1),
                ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anUnpaidPurchaseEndsInAnErrorAndAPaidOneCreditsTheCoins() throws Exception {
        CoinCenterActivity store = coinStore();
        RecyclerView list = rows(store);
        // The first pack is clicked with no approval queued. The latest dialog must carry the
        // buy_fail text and the balance must stay at 1000.
        list.getChildAt(2).findViewById(R.id.mask).performClick();
        Starts.idle(300);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(store.getString(R.string.buy_fail), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1000, UserStats.getCoins());

        // The approval covers only the next purchase of coins_level1, so the repeated click pays:
        // 1000 + 1000 = 2000, shown as 2,000, followed by an AnimatedDialog. A paid coin pack also
        // sets AppSettings.isVip.
        BillingClient.approveNextPurchaseForTest("coins_level1");
        list.getChildAt(2).findViewById(R.id.mask).performClick();
        Starts.idle(300);
        assertEquals(2000, UserStats.getCoins());
        assertEquals("2,000", text(store, R.id.remain_coins));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AnimatedDialog);
        assertTrue(AppSettings.isVip);
    }

    @Test
    public void thePaidGiftPackBringsCoinsImportsAndClearsOnce() throws Exception {
        CoinCenterActivity store = coinStore();
        // The approval must be queued under BillingManager.GIFT_SKU before the gift_store button
        // is clicked.
        BillingClient.approveNextPurchaseForTest(BillingManager.GIFT_SKU);
        rows(store).getChildAt(1).findViewById(R.id.gift_store).performClick();
        Starts.idle(300);
        // 1000 + 4000 = 5000 coins and three imports on top of one. The gift is offered once, so
        // both the in-memory flag and the "gift" preference turn false. The preference is read
        // with a default of true, so a missing key would fail the check.
        assertEquals(5000, UserStats.getCoins());
        assertEquals(1 + 3, UserStats.getImportNum());
        assertEquals(20, UserStats.getClearNum());
        assertFalse(AppSettings.giftEnabled);
        assertFalse(PrefsUtil.getBoolean(store, "gift", true));
    }

    /**
     * Runs on a 360 x 640 dp screen, a small phone. Every pack row must be as tall as the first,
     * and the no_thanks button must lie wholly inside the window.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void coinDialogsBuyThroughThePurchaseHandler() throws Exception {
        CoinCenterActivity store = coinStore();
        com.elvalia.crossstitch.manager.PurchaseDialog handler = new com.elvalia.crossstitch.manager.PurchaseDialog(store);
        // A one-element array lets the lambda record the count the listener receives.
        final int[] dismissed = {0};
        handler.setListener(count -> dismissed[0] = count);
        new com.elvalia.crossstitch.dialog.PurchaseCoinsDialog(store, handler).create();
        Dialog coins = ShadowDialog.getLatestDialog();
        Starts.idle(100);
        android.view.View window = coins.getWindow().getDecorView();
        for (Commodity c : Commodity.values()) { // every pack its own row, with the buy_ label
            // Each Commodity gives the id of a view whose parent is that pack's row.
            android.view.View row = (android.view.View) coins.findViewById(c.getViewId()).getParent();
            assertEquals(coins.findViewById(R.id.commodity_1).getHeight(), row.getHeight());
            assertEquals(store.getString(R.string.buy_), ((TextView) row.findViewById(R.id.price)).getText().toString());
        }
        int[] at = new int[2];
        // getLocationInWindow fills at with x then y. The check needs the button to start below
        // the top and end within the decor view's height, so it is not pushed off screen.
        coins.findViewById(R.id.no_thanks).getLocationInWindow(at);
        assertTrue(coins.findViewById(R.id.commodity_1).getHeight() > 0 && at[1] > 0
                && at[1] + coins.findViewById(R.id.no_thanks).getHeight() <= window.getHeight());
        // coins_level2 credits 3000: 1000 + 3000 = 4000. The same 3000 reaches the listener only
        // once the dialog shown after the purchase is dismissed.
        BillingClient.approveNextPurchaseForTest("coins_level2");
        coins.findViewById(R.id.commodity_2).performClick();
        Starts.idle(300);
        assertEquals(4000, UserStats.getCoins());
        ShadowDialog.getLatestDialog().dismiss();
        Starts.idle(100);
        assertEquals(3000, dismissed[0]);
    }

    @Test
    public void subscribingSetsTheSubscriptionAndReturnsToTheCaller() throws Exception {
        CoinCenterActivity store = coinStore();
        rows(store).getChildAt(0).findViewById(R.id.sub_store).performClick(); // a phone in portrait: the dialog
        Dialog offer = ShadowDialog.getLatestDialog();
        // The monthly option with no approval queued leaves the subscription off.
        offer.findViewById(R.id.monthly).performClick();
        Starts.idle(300);
        assertFalse(AppSettings.isSubscribed); // unpaid

        // SubscribeActivity is built on its own, with no product prices loaded. isVip being false
        // here shows that the failed monthly attempt did not set it.
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        assertEquals(android.view.View.GONE, subscribe.findViewById(R.id.yearly_price).getVisibility()); // no price known
        assertEquals("", text(subscribe, R.id.monthly_price_sale));
        assertFalse(AppSettings.isVip);
        // An approved yearly purchase sets both flags and persists subscribe_user. It then
        // finishes the activity with RESULT_OK and a true "sub" extra, which is how the caller
        // learns of it.
        BillingClient.approveNextPurchaseForTest(BillingManager.SUBSCRIPTION_YEARLY);
        subscribe.findViewById(R.id.yearly).performClick();
        Starts.idle(300);
        assertTrue(AppSettings.isSubscribed);
        assertTrue(AppSettings.isVip);
        assertTrue(PrefsUtil.getBoolean(subscribe, "subscribe_user", false));
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
        assertTrue(shadowOf(subscribe).getResultIntent().getBooleanExtra("sub", false));
        assertTrue(subscribe.isFinishing());
    }
}
