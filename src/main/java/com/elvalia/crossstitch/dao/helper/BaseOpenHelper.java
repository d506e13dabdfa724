/*
 * Opens the database at schema version 4 and, on first creation, creates every table with the
 * if-not-exists flag off; upgrades from older versions are left to subclasses.
 */
package com.elvalia.crossstitch.dao.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elvalia.crossstitch.dao.DaoMaster;

public abstract class BaseOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
    public BaseOpenHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory) {
        super(context, dbName, factory, 4);
    }

    @Override
    public void onCreate(org.greenrobot.greendao.database.Database db) {
        // 直接创建
        DaoMaster.createAllTables(db, false);
    }
}
