/*
 * Checks the first start under Robolectric: the splash seeds the database once and opens
 * MainActivity, and a splash that is left and resumed while seeding is held back still waits for
 * the seed before opening the next screen.
 */
package com.elvalia.crossstitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.activity.SplashActivity;
import com.elvalia.crossstitch.dao.DaoSession;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.UserStats;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartSeedsOnceAndOpensTheMainScreen() throws Exception {
        // Starts.splash returns only once the splash has asked for a screen, so the counts below
        // show that seeding had finished by then.
        Intent next = Starts.splash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        DaoSession db = CrossStitchApplication.getInstance().getDaoSession();
        // The seed gives 3 categories, 7 groups and 18 works with one group link each, plus 1000
        // starting coins.
        assertEquals(3, db.getCategoryDao().count());
        assertEquals(7, db.getGroupDao().count());
        assertEquals(18, db.getWorkDao().count());
        assertEquals(18, db.getGroupWorkDao().count());
        assertEquals(1000, UserStats.getCoins());

        Starts.splash(); // a second start does not seed again
        assertEquals(18, db.getWorkDao().count());
        assertEquals(7, db.getGroupDao().count());

        MainActivity main = Starts.main();
        // The coin label shows the amount grouped, so 1000 reads "1,000".
        assertEquals("1,000", ((TextView) main.findViewById(R.id.coins)).getText().toString());
    }

    @Test
    public void leavingAndReturningDuringTheFirstSeedingWaitsForIt() throws Exception {
        Database db = CrossStitchApplication.getInstance().getDaoSession().getDatabase();
        db.beginTransaction(); // holds the seeding back until the user is back
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Takes the splash through leaving and returning while its seeding is blocked.
        splash.pause().stop().restart().start().resume();
        // Read once before the transaction ends; the loop below runs only if no screen was opened
        // yet.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Ending without setTransactionSuccessful rolls back, but nothing was written inside the
        // transaction; ending it lets the seeding go on.
        db.endTransaction();
        // Polls for up to 400 rounds of 25 ms, about 10 seconds.
        for (int i = 0; i < 400 && next == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
            assertTrue(next == null || UserStats.getCoins() == 1000); // opened only once seeded
        }
        assertEquals(1000, UserStats.getCoins());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
