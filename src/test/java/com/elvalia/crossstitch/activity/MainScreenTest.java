/*
 * Drives MainActivity under Robolectric through its drawer, back handling, menu entries, daily
 * bonus dialog, message handler, permission result and start-up coin payout, then checks views,
 * started intents, toasts, dialogs and stored preferences. Most tests start from Starts.splash()
 * or Starts.main() and call closeDialogs() before touching the screen, because the start-up
 * dialogs sit on top of it and would take the clicks. The three helpers read the coin counter as
 * displayed, reach the private messageHandler by reflection, and dismiss every recorded dialog.
 * Coin figures assume a starting balance of 1000, as the tests' sums show.
 */
package com.elvalia.crossstitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.Starts;
import com.elvalia.crossstitch.ad.agent.AdAgent;
import com.elvalia.crossstitch.dao.entity.Category2;
import com.elvalia.crossstitch.dialog.AnimatedDialog;
import com.elvalia.crossstitch.fragment.MainFragment;
import com.elvalia.crossstitch.fragment.MyWorkFragment;
import com.elvalia.crossstitch.repository.CategoryRepository;
import com.elvalia.crossstitch.util.DayUtils;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.UserStats;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns the coin counter exactly as displayed, so assertions compare against the grouped
     * form such as "1,080" rather than the raw number.
     */
    private static String coins(MainActivity main) {
        return ((TextView) main.findViewById(R.id.coins)).getText().toString();
    }

    /**
     * Reads the private field messageHandler through reflection so tests can post messages with
     * chosen what codes; it throws if the field does not exist under that name.
     */
    private static Handler handler(MainActivity main) throws Exception {
        Field f = MainActivity.class.getDeclaredField("messageHandler");
        f.setAccessible(true);
        return (Handler) f.get(main);
    }

    /**
     * Dismisses every dialog ShadowDialog has recorded as shown, so no start-up prompt takes later
     * clicks.
     */
    private static void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    @Test
    public void drawerMenuSwitchesTabsAndTheTabSurvivesRecreation() throws Exception {
        // Builds the activity from the splash intent and takes it through create, start and resume
        // before the first assertions.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Starts.splash()).setup();
        MainActivity main = controller.get();
        Starts.idle(1000);
        closeDialogs();
        Toolbar toolbar = main.findViewById(R.id.tool_bar);
        toolbar.getChildAt(1).performClick(); // the drawer toggle
        Starts.settle(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Choosing the gallery entry must both swap the visible top-level fragment and close the
        // drawer, which the next four assertions check in turn.
        main.findViewById(R.id.menu_gallery).performClick();
        Starts.settle(main);
        Fragment gallery = main.getSupportFragmentManager().findFragmentByTag("gallery");
        assertTrue(gallery.isVisible());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("main").isHidden());
        assertTrue(gallery.getChildFragmentManager().findFragmentById(R.id.gallery_content) instanceof MyWorkFragment);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // recreate() destroys and rebuilds the activity; the gallery fragment must still be the
        // visible one and its drawer entry still selected afterwards.
        controller.recreate();
        Starts.idle(500);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("gallery").isVisible());
        assertTrue(controller.get().findViewById(R.id.menu_gallery).isSelected());
        MainActivity galleryOnly = Robolectric.buildActivity(MainActivity.class).setup().get(); // the tab is kept statically
        // Because the selected tab was the gallery, this fresh activity never adds the main
        // fragment at all.
        assertNull(galleryOnly.getSupportFragmentManager().findFragmentByTag("main"));
        Handler handler = handler(galleryOnly);
        for (int what : new int[] {1, 4, 5, 6}) { // updates for the never opened first tab are dropped
            Message msg = handler.obtainMessage(what);
            // Each message carries an empty Integer set under "set"; the test passes as long as
            // handling them with no main fragment throws nothing.
            msg.getData().putSerializable("set", new java.util.HashSet<Integer>());
            handler.sendMessage(msg);
        }
        Starts.idle(300);
        // Switching back to the first tab on the recreated activity must also complete without
        // error.
        controller.get().findViewById(R.id.menu_main).performClick();
        Starts.idle(300);
    }

    @Test
    public void backClosesTheDrawerThenAsksForASecondPress() throws Exception {
        // Starts.main() gives a running MainActivity; the drawer is opened directly here rather
        // than through the toolbar toggle.
        MainActivity main = Starts.main();
        closeDialogs();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        Starts.settle(main);
        // The first back press only closes the open drawer and must not finish the activity.
        main.onBackPressed();
        Starts.settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());

        // With the drawer closed, one press shows the exit_confirm toast and keeps the activity,
        // and a second press right after finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensTheScreensAndItsCoinsFollowTheBalance() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Starts.splash()).setup();
        MainActivity main = controller.get();
        Starts.idle(1000);
        closeDialogs();
        // Each drawer entry is paired by index with the activity it must start;
        // getNextStartedActivity() takes one intent off the queue per call, so the two arrays must
        // stay in the same order.
        int[] entries = {R.id.menu_coins, R.id.menu_import, R.id.menu_invite};
        Class<?>[] screens = {CoinCenterActivity.class, SelectImageActivity.class, InviteActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The activity is stopped before the balance changes and restarted after, so the counter
        // has to be refreshed on restart or resume rather than only on create: 1000 - 500 leaves
        // "500".
        controller.pause().stop();
        UserStats.spendCoins(500); // spent while another screen is in front
        controller.restart().resume();
        assertEquals("500", coins(main));
    }

    @Test
    public void dailyBonusOpensOnceADayAndReceivingWatchesAVideo() throws Exception {
        MainActivity main = Starts.main();
        // The daily bonus dialog is the latest dialog shown right after start.
        Dialog daily = ShadowDialog.getLatestDialog();
        assertTrue(daily.isShowing());
        daily.findViewById(R.id.receive).performClick();
        // Receiving plays a video before paying, so the test waits before checking the reward.
        Starts.idle(7000);

        // The starting 1000 plus the first day's 80 gives 1080, displayed with a grouping
        // separator.
        assertEquals(1080, UserStats.getCoins()); // day 1 of 80/120/180/300/600
        assertEquals("1,080", coins(main));
        // The sign count and the day index of the sign are stored, which lets a later start the
        // same day see that the bonus was taken.
        assertEquals(1, PrefsUtil.getInt(main, "sign_times", 0));
        assertEquals(DayUtils.toDayIndex(System.currentTimeMillis()), PrefsUtil.getInt(main, "sign_date", 0));
        assertFalse(daily.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup(); // a second start the same day
        Starts.idle(1000);
        // No new dialog was shown on the second start, so the latest dialog is still the first
        // one.
        assertTrue(ShadowDialog.getLatestDialog() == daily);
    }

    @Test
    public void dailyBonusIsPaidWhenTheVideosAdIsClicked() throws Exception {
        Starts.main();
        Dialog daily = ShadowDialog.getLatestDialog();
        daily.findViewById(R.id.receive).performClick();
        AdAgent.listener.onAdShown(); // the user taps the video's ad and leaves the app
        // Even though the video is left through its ad, the bonus of 1080 must still be paid and
        // the dialog closed after the wait.
        Starts.idle(3000);
        assertEquals(1080, UserStats.getCoins());
        assertFalse(daily.isShowing());
    }

    @Test
    public void handlerMessagesAndTheSubscribeBroadcastReachTheTabs() throws Exception {
        MainActivity main = Starts.main();
        closeDialogs();
        // The main tab fragment, found by its "main" tag, is the one the handler's updates are
        // meant for.
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main");
        Category2 pets = new Category2();
        pets.setName("pets");
        // The category is stored first so the id carried by message 4 refers to a real row.
        long id = new CategoryRepository().insertCategory(pets);
        Handler handler = handler(main);
        Message msg = handler.obtainMessage(4);
        msg.getData().putLong("id", id);
        handler.sendMessage(msg);
        Starts.idle(300);
        assertNotNull(tabs.getCategoryFragment(id)); // an unknown category becomes a new tab

        // The subscribe broadcast must reach MainFragment and reload its pages; the newest page
        // has to stay added afterwards.
        main.sendBroadcast(new Intent("com.elvalia.crossstitch.subscribe_action"));
        Starts.idle(300); // MainFragment.refresh reloads the pages without failing
        assertTrue(tabs.getNewestFragment().isAdded());
    }

    @Test
    public void savingToTheGalleryWaitsForThePermission() throws Exception {
        MainActivity main = Starts.main();
        closeDialogs();
        // The bitmap waiting to be saved is assigned directly, as if a save had asked for the
        // storage permission.
        main.pendingSaveBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A denied result for request code 609 shows the permission_storage toast instead of
        // saving.
        main.onRequestPermissionsResult(609, new String[]{"w"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_storage), ShadowToast.getTextOfLatestToast());

        // The bitmap is set again so the granted result has one to write, whatever the denied path
        // did with the field.
        main.pendingSaveBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        main.onRequestPermissionsResult(609, new String[]{"w"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result writes exactly one file into the CrossStitch folder of external storage
        // and clears the pending bitmap.
        File album = new File(Environment.getExternalStorageDirectory(), "CrossStitch");
        assertEquals(1, album.list().length);
        assertEquals(null, main.pendingSaveBitmap);
    }

    @Test
    public void extraCoinsArePaidOutOnStart() throws Exception {
        Intent next = Starts.splash();
        SharedPreferences prefs = PrefsUtil.getPrefs(org.robolectric.RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the value is stored before the activity starts and
        // reads it.
        prefs.edit().putInt("extra_coins", 200).commit();
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // 1000 starting coins plus the 200 pending extra coins give 1200; the payout shows an
        // AnimatedDialog and sets extra_coins back to 0 so it is not paid twice.
        assertEquals(1200, UserStats.getCoins());
        boolean coinsDialog = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            coinsDialog |= d instanceof AnimatedDialog;
        }
        assertTrue(coinsDialog);
        assertEquals(0, prefs.getInt("extra_coins", -1));
    }
}
