package com.elvalia.crossstitch.dao.helper;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the rows of each given DAO's table into a table of the current schema: the old table is
 * renamed, the new one created, the columns both have are copied, and the old one dropped. A NOT
 * NULL column the old table lacks gets 0 (or '' for text); a table that does not exist yet is
 * just created.
 */
public class MigrationHelper {

    @SafeVarargs
    public static void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            try {
                String table = (String) daoClass.getField("TABLENAME").get(null);
                boolean exists = !columns(db, table).isEmpty();
                String temp = table + "_TEMP";
                if (exists) {
                    // A _TEMP table left over from an earlier run would block the rename, so it is
                    // dropped first.
                    db.execSQL("DROP TABLE IF EXISTS \"" + temp + "\"");
                    db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + temp + "\"");
                }
                // Creates the table without IF NOT EXISTS, which works because the old table was
                // just renamed away or never existed.
                daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, false);
                if (!exists) {
                    continue;
                }
                List<String> oldColumns = columns(db, temp);
                StringBuilder into = new StringBuilder();
                StringBuilder from = new StringBuilder();
                Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
                try {
                    while (c.moveToNext()) {
                        String name = c.getString(1);
                        String value;
                        // Example: old columns A,B and new columns A,B, C TEXT NOT NULL, D
                        // nullable give INSERT INTO t (A,B,C) SELECT A,B,'' FROM t_TEMP. D gets
                        // its default, and columns only the old table had are dropped.
                        if (oldColumns.contains(name)) {
                            value = "\"" + name + "\"";
                        } else if (c.getInt(3) == 1) { // NOT NULL without a value in the old rows
                            // Column 2 of table_info is the declared type; any type containing
                            // TEXT gets the empty string, and every other type gets 0.
                            value = c.getString(2).toUpperCase().contains("TEXT") ? "''" : "0";
                        } else {
                            continue;
                        }
                        into.append(into.length() > 0 ? "," : "").append('"').append(name).append('"');
                        from.append(from.length() > 0 ? "," : "").append(value);
                    }
                } finally {
                    c.close();
                }
                db.execSQL("INSERT INTO \"" + table + "\" (" + into + ") SELECT " + from + " FROM \"" + temp + "\"");
                db.execSQL("DROP TABLE \"" + temp + "\"");
            } catch (ReflectiveOperationException e) {
                throw new DaoException("Could not migrate " + daoClass.getSimpleName(), e);
            }
        }
    }

    private static List<String> columns(Database db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        } finally {
            c.close();
        }
        return names;
    }
}
