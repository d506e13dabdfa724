/*
 * Checks the prompts an activity shows on creation, using a fresh CoinCenterActivity each time.
 * The promotion test rewinds the stored promotion_day by one day to make the promotion due, and
 * the rate test writes use counts and first-use times into the "appirater" preferences, then
 * answers the prompt with each button.
 */
package com.elvalia.crossstitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.util.DayUtils;
import com.elvalia.crossstitch.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What BaseActivity shows on creation: the daily promotion when due, else the rate prompt when due. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /**
     * reset() is needed because getLatestDialog() would otherwise return a dialog from an earlier
     * activity; null means this start showed none.
     */
    private Dialog openCoinStore() {
        ShadowDialog.reset();
        Robolectric.buildActivity(CoinCenterActivity.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dailyPromotionShowsTheGiftPackOnceADayFromTheSecondDay() throws Exception {
        Starts.main();
        assertNull(openCoinStore()); // the first day records the day only
        SharedPreferences prefs = PrefsUtil.getPrefs(RuntimeEnvironment.getApplication());
        // Setting the stored day to yesterday's index makes the promotion due on the next
        // creation.
        prefs.edit().putInt("promotion_day", DayUtils.toDayIndex(System.currentTimeMillis()) - 1).commit();

        Dialog promotion = openCoinStore();
        assertTrue(promotion.isShowing());
        assertEquals("4,000", ((TextView) promotion.findViewById(R.id.gift_coin)).getText().toString());
        assertNull(openCoinStore()); // not again the same day
    }

    @Test
    public void ratePromptAfterEnoughUsesAndDaysUntilAnswered() throws Exception {
        Starts.main();
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("appirater", 0);
        // 18 uses and a first use four days ago: the next creation is the 19th use and shows
        // nothing, and the one after, the 20th, shows the prompt.
        rate.edit().putInt("uses", 18).putLong("first_use", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        assertNull(openCoinStore()); // 19th use
        AlertDialog prompt = (AlertDialog) openCoinStore();
        assertTrue(prompt.isShowing());

        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later: counting starts again
        Starts.idle(100);
        assertEquals(0, rate.getInt("uses", 0));
        // 30 uses and a first use at time 0 make the prompt due at once; declining with the
        // negative button sets done, after which no prompt appears and the count does not grow
        // past 31.
        rate.edit().putInt("uses", 30).putLong("first_use", 0).commit();
        ((AlertDialog) openCoinStore()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Starts.idle(100);
        assertTrue(rate.getBoolean("done", false));
        assertNull(openCoinStore());
        assertFalse(rate.getInt("uses", 0) > 31);
    }
}
