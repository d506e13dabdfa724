/*
 * Checks the editor's paid helpers: protecting a thread, unpicking all mistakes and removing the
 * ads of one work. It also checks the coins paid for a watched ad and where the day's last video
 * pushes the next allowed watch. Each test runs Starts.splash(), makes the 2 x 2 work from
 * EditorTest.smallWork(), opens it, and works it with EditorTest's tap, click and pickColor
 * helpers. press() then clicks a button in whatever dialog the previous click opened. Balances are
 * counted from a start of 1000 coins.
 */
package com.elvalia.crossstitch.activity;

import static com.elvalia.crossstitch.activity.EditorTest.click;
import static com.elvalia.crossstitch.activity.EditorTest.open;
import static com.elvalia.crossstitch.activity.EditorTest.pickColor;
import static com.elvalia.crossstitch.activity.EditorTest.smallWork;
import static com.elvalia.crossstitch.activity.EditorTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.CrossStitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The editor's paid helpers and its ads, all through the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditorHelpersTest {

    /**
     * Assumes the dialog it needs is the latest one shown. The long 3000 wait gives a video
     * started by the press time to run to its end before the reward is checked.
     */
    private static void press(int id) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Starts.idle(3000);
    }

    @Test
    public void protectAThreadForCoinsOrAVideo() throws Exception {
        Starts.splash();
        CrossStitchActivity editor = open(smallWork().getId()).get();
        // Zooming in comes first because tap() aims at cells of the zoomed-in board.
        click(editor, R.id.activity_main_button_zoom_in);
        pickColor(editor, 0);
        click(editor, R.id.activity_main_button_protect);
        press(R.id.price);
        assertEquals(980, UserStats.getCoins()); // Settings.protectPrice coins
        // Once the picked thread is protected, its protect button is disabled. That is why the
        // video path needs a second thread.
        assertFalse(editor.findViewById(R.id.activity_main_button_protect).isEnabled());

        pickColor(editor, 1);
        click(editor, R.id.activity_main_button_protect);
        press(R.id.video_ad); // watched to the end: protected for free
        assertFalse(editor.findViewById(R.id.activity_main_button_protect).isEnabled());
        assertEquals(980, UserStats.getCoins());
    }

    @Test
    public void unpickAllMistakesForCoinsOrAFreeClearElseTheCoinStore() throws Exception {
        Starts.splash();
        CrossStitchActivity editor = open(smallWork().getId()).get();
        CrossStitchView board = editor.findViewById(R.id.cross_stitch);
        click(editor, R.id.activity_main_button_zoom_in);
        pickColor(editor, 0);
        // Cell (0,1) is the work's only white cell, so stitching it in red makes exactly one
        // mistake.
        tap(board, 0, 1);
        click(editor, R.id.activity_main_button_unpickall);
        press(R.id.price);
        assertEquals(0, board.getErrorNum());
        assertEquals(999, UserStats.getCoins()); // one coin per mistake

        // With one free clear granted, free_unpick removes the mistake and uses the clear up
        // without costing coins.
        UserStats.addClears(1);
        tap(board, 0, 1);
        click(editor, R.id.activity_main_button_unpickall);
        press(R.id.free_unpick);
        assertEquals(0, board.getErrorNum());
        assertEquals(0, UserStats.getClearNum());

        // With no coins and no clears left, the price button cannot pay, so the coin store dialog
        // with its purchae_list opens instead.
        UserStats.setCoins(0);
        tap(board, 0, 1);
        click(editor, R.id.activity_main_button_unpickall);
        ShadowDialog.getLatestDialog().findViewById(R.id.price).performClick();
        Starts.idle(300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchae_list)); // the coin store
    }

    @Test
    public void bannerShowsAndRemovingAdsForThisWorkCosts500() throws Exception {
        Starts.splash();
        Design work = smallWork();
        CrossStitchActivity editor = open(work.getId()).get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ad_view).getVisibility());
        View banner = editor.getWindow().getDecorView().findViewWithTag(100); // the ad stand-in's banner
        assertTrue(banner instanceof com.elvalia.crossstitch.ad.view.AdView);
        View removeAd = editor.findViewById(R.id.btnRemoveAd);
        assertEquals(View.VISIBLE, removeAd.getVisibility());
        click(editor, R.id.btnRemoveAd);
        // 1000 - 500 = 500 coins. The banner is taken off its parent and removeAd = 1 is stored on
        // this work's row, so the choice is kept with this work.
        press(R.id.price);
        assertEquals(500, UserStats.getCoins());
        assertEquals(View.GONE, removeAd.getVisibility());
        assertNull(banner.getParent());
        assertEquals(Integer.valueOf(1), new WorkRepository().getWork(work.getId()).getRemoveAd());
    }

    @Test
    public void watchingAnAdPaysCoins() throws Exception {
        Starts.splash();
        CrossStitchActivity editor = open(smallWork().getId()).get();
        // The extra wait before reading watch_ad gives the editor time to show that button.
        Starts.idle(1000);
        View watch = editor.findViewById(R.id.watch_ad);
        assertEquals(View.VISIBLE, watch.getVisibility());
        click(editor, R.id.watch_ad);
        Starts.idle(3000);
        // The reward is AppSettings.watchAdCoins on top of the starting 1000.
        assertEquals(1000 + AppSettings.watchAdCoins, UserStats.getCoins());
    }

    @Test
    public void theDaysLastVideoWaitsForLocalMidnight() throws Exception {
        // The default zone is moved to GMT+08:00 so local midnight differs from UTC midnight. The
        // finally block restores it so the change cannot leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Starts.splash();
            // watch_times one below the daily maximum, with the last watch a second ago, makes the
            // next watch the day's last.
            PrefsUtil.putInt(RuntimeEnvironment.getApplication(), "watch_times", AppSettings.maxWatchTimes - 1); // watched today
            PrefsUtil.putLong(RuntimeEnvironment.getApplication(), "watch_time", System.currentTimeMillis() - 1000);
            CrossStitchActivity editor = open(smallWork().getId()).get();
            Starts.idle(1000);
            click(editor, R.id.watch_ad);
            Starts.idle(3000);
            // The expected value is the next local midnight: tomorrow with every time field
            // zeroed. After the last watch, watch_time must hold exactly that instant, the point
            // from which videos may be watched again.
            Calendar midnight = Calendar.getInstance();
            midnight.add(Calendar.DAY_OF_MONTH, 1);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            assertEquals(midnight.getTimeInMillis(), PrefsUtil.getLong(editor, "watch_time", 0L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
