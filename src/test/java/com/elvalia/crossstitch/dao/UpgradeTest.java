/*
 * Builds SQLite files in the shape older schema versions left, then opens them through
 * UpgradeHelper so the upgrade runs, and reads the result through the generated DAOs.
 * oldDatabase() creates t_category, t_group and t_work with a few rows, with or without the
 * UNIQUEID and related columns, and stamps the given version. The tests check that rows survive,
 * that tables the old schema lacked appear empty, and which groups get unique ids.
 */
package com.elvalia.crossstitch.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.dao.helper.UpgradeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A database as an older version left it: fewer tables and columns than schema 4. */
    private void oldDatabase(String name, int version, boolean withUniqueIds) {
        SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE t_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL"
                + (withUniqueIds ? ", UNIQUEID INTEGER" : "") + ")");
        db.execSQL("CREATE TABLE t_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT NOT NULL, COVER TEXT,"
                + " PRICE INTEGER NOT NULL, SIZE INTEGER NOT NULL, ENABLE INTEGER NOT NULL"
                + (withUniqueIds ? ", UNIQUEID INTEGER, FIREBASE_VERSION INTEGER, DATE INTEGER" : "") + ")");
        db.execSQL("CREATE TABLE t_work (_id INTEGER PRIMARY KEY AUTOINCREMENT, pixels_bitmap TEXT NOT NULL, FINISHED INTEGER NOT NULL)");
        db.execSQL("INSERT INTO t_category (NAME) VALUES ('animals')");
        // Three groups are inserted: Flower is the one the upgrade gives a unique id by name, and
        // Birds gets one set by hand in the version 3 test.
        db.execSQL("INSERT INTO t_group (NAME, PRICE, SIZE, ENABLE) VALUES ('Free', 0, 4, 1), ('Flower', 800, 2, 0), ('Birds', 300, 3, 1)");
        db.execSQL("INSERT INTO t_work (pixels_bitmap, FINISHED) VALUES ('/files/p.png', 1)");
        // setVersion stores the database's user version; opening the file later with a newer
        // schema is what sends it through the upgrade.
        db.setVersion(version);
        db.close();
    }

    private DaoSession open(String name) {
        // getWritableDatabase() opens the named file through UpgradeHelper, so any upgrade
        // finishes before the session is created.
        return new DaoMaster(new UpgradeHelper(context, name, null).getWritableDatabase()).newSession();
    }

    @Test
    public void versionOneKeepsRowsAndGetsUniqueIdsByName() {
        oldDatabase("v1", 1, false);
        DaoSession session = open("v1");

        assertEquals(3, session.getGroupDao().count());
        // Version 1 had no UNIQUEID columns; after the upgrade Flower is matched by name to 9, the
        // only category gets 1, and the work row keeps its path and finished flag.
        assertEquals(Integer.valueOf(9), session.getGroupDao().queryBuilder()
                .where(GroupDao.Properties.name.eq("Flower")).unique().getUniqueId());
        assertEquals(Integer.valueOf(1), session.getCategoryDao().loadAll().get(0).getUniqueId());
        Design work = session.getWorkDao().loadAll().get(0);
        assertEquals("/files/p.png", work.getPixelsBitmap());
        assertEquals(1, work.getFinished());
        assertEquals(0, session.getGalleryDao().count()); // tables the old schema lacked exist now
        assertEquals(0, session.getGroupWorkDao().count());
    }

    @Test
    public void versionThreeOnlyGivesFlowerItsUniqueId() {
        oldDatabase("v3", 3, true);
        // The file is reopened directly to give Birds unique id 3 before the upgrade, so the test
        // can tell kept values from assigned ones.
        SQLiteDatabase db = context.openOrCreateDatabase("v3", Context.MODE_PRIVATE, null);
        db.execSQL("UPDATE t_group SET UNIQUEID = 3 WHERE NAME = 'Birds'");
        db.close();
        DaoSession session = open("v3");

        for (Group2 group : session.getGroupDao().loadAll()) {
            // Flower must get 9, Birds must keep its 3 and Free must stay null, so an upgrade from
            // version 3 changes Flower alone.
            Integer expected = group.getName().equals("Flower") ? Integer.valueOf(9)
                    : group.getName().equals("Birds") ? Integer.valueOf(3) : null;
            assertEquals(group.getName(), expected, group.getUniqueId());
        }
    }
}
