/*
 * Upgrades the database from an older schema version. Category and group tables are migrated only
 * when coming from version 1, while work and cross-stitch tables are migrated on every upgrade.
 * The steps run in a fixed order: migrations first, then the uniqueid backfill, then
 * createAllTables with the if-not-exists flag set, so tables already present are kept.
 */
package com.elvalia.crossstitch.dao.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalia.crossstitch.dao.CategoryDao;
import com.elvalia.crossstitch.dao.CrossStitchDao;
import com.elvalia.crossstitch.dao.DaoMaster;
import com.elvalia.crossstitch.dao.GroupDao;
import com.elvalia.crossstitch.dao.WorkDao;

public class UpgradeHelper extends BaseOpenHelper {
    public UpgradeHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory) {
        super(context, dbName, factory);
    }

    @Override
    public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
        // Trace: from version 1, both migrate calls run and then populateUniqueIds; from 2 or 3,
        // only the work and cross-stitch migration runs, followed by ensureFlowerGroup.
        switch (oldVersion) {
            case 1:
                // 旧版本1需要迁移分类和组表
                MigrationHelper.migrate(db, CategoryDao.class, GroupDao.class);
                break;
        }
        // 作品和十字绣表总是迁移
        MigrationHelper.migrate(db, WorkDao.class, CrossStitchDao.class);

        // 版本1补充 uniqueid
        if (oldVersion == 1) {
            populateUniqueIds(db);
        } else if (oldVersion < 4) {
            // 补上 Flower 组的 uniqueid
            ensureFlowerGroup(db);
        }
        // Tables an older schema did not have yet
        DaoMaster.createAllTables(db, true);
    }

    /**
     * Sets uniqueid by matching row names. Each pair binds the id to the first placeholder and the
     * name to the second, so {9, "Flower"} gives every row named Flower uniqueid 9, and a name
     * with no row changes nothing.
     */
    private void populateUniqueIds(org.greenrobot.greendao.database.Database db) {
        // 旧版本固定了数据
        Object[][] groupIds = new Object[][]{
                {-1, "My work"},
                {0, "Free"}, {1, "Animals"}, {2, "Beats"},
                {3, "Birds"}, {4, "Ocean"}, {5, "Mandala Ⅰ"},
                {6, "Mandala Ⅱ"}, {7, "Mandala Ⅲ"}, {8, "Pattern"},
                {9, "Flower"}, {10, "Rose"}, {11, "Tulip"},
                {12, "Vase"}, {13, "Famous Building Ⅰ"}, {14, "Famous Building Ⅱ"},
                {15, "Mountain"}, {16, "Scenery"}, {17, "Cats"},
                {18, "Dogs"}, {19, "Parrots"}, {20, "Rabbits"}
        };
        for (Object[] gid : groupIds) {
            db.execSQL("update t_group set uniqueid=? where name=?", gid);
        }

        Object[][] categoryIds = new Object[][]{
                {1, "animals"}, {2, "arts"}, {3, "flower"},
                {4, "landscape"}, {5, "pets"}
        };
        for (Object[] cid : categoryIds) {
            db.execSQL("update t_category set uniqueid=? where name=?", cid);
        }
    }

    private void ensureFlowerGroup(org.greenrobot.greendao.database.Database db) {
        // 查询花朵的组字段有没有更新
        Cursor cursor = db.rawQuery("select * from t_group where uniqueid=9", null);
        // The Flower row is updated only when no row already has uniqueid 9, so a second run
        // changes nothing.
        if (!cursor.moveToNext()) {
            Object[] fid = new Object[]{9, "Flower"};
            db.execSQL("update t_group set uniqueid=? where name=?", fid);
        }
        cursor.close();
    }
}
