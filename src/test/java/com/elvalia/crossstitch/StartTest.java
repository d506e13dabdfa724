package com.elvalia.crossstitch;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.elvalia.crossstitch.activity.MainActivity;
import com.elvalia.crossstitch.dao.DaoSession;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.UserStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartSeedsOnceAndOpensTheMainScreen() throws Exception {
        Intent next = Starts.splash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        DaoSession db = CrossStitchApplication.getInstance().getDaoSession();
        assertEquals(3, db.getCategoryDao().count());
        assertEquals(7, db.getGroupDao().count());
        assertEquals(18, db.getWorkDao().count());
        assertEquals(18, db.getGroupWorkDao().count());
        assertEquals(1000, UserStats.getCoins());

        Starts.splash(); // a second start does not seed again
        assertEquals(18, db.getWorkDao().count());
        assertEquals(7, db.getGroupDao().count());

        MainActivity main = Starts.main();
        assertEquals("1,000", ((TextView) main.findViewById(R.id.coins)).getText().toString());
    }
}
