/*
 * Keeps its own table outside the generated DAOs, using raw SQL with bound arguments on the DAO
 * session's database. Callers look a row up with findByUserId and then choose insert or update.
 */
package com.elvalia.crossstitch.service;

import android.database.Cursor;

import com.elvalia.crossstitch.dao.model.InviteLink;
import com.elvalia.crossstitch.util.CrossStitchApplication;

import org.greenrobot.greendao.database.Database;

/**
 * Invite links in the app's database, table t_invite_link, one row per user.
 */
public class InviteRepository {

    private final Database db;

    public InviteRepository() {
        db = CrossStitchApplication.getInstance().getDaoSession().getDatabase();
        // IF NOT EXISTS makes this statement harmless when a repository is built more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"t_invite_link\" (\"USER_ID\" TEXT PRIMARY KEY NOT NULL, \"LINK\" TEXT, \"NAME\" TEXT)");
    }

    public InviteLink findByUserId(String userId) {
        Cursor cursor = db.rawQuery("SELECT LINK, NAME FROM t_invite_link WHERE USER_ID=?", new String[]{userId});
        try {
            if (!cursor.moveToFirst()) {
                // Null when the user has no row; the finally block still closes the cursor.
                return null;
            }
            InviteLink link = new InviteLink();
            link.setUserId(userId);
            link.setLink(cursor.getString(0));
            link.setName(cursor.getString(1));
            return link;
        } finally {
            cursor.close();
        }
    }

    public void insert(InviteLink link) {
        // USER_ID is the primary key, so inserting a second row for the same user fails in the
        // database.
        db.execSQL("INSERT INTO t_invite_link (USER_ID, LINK, NAME) VALUES (?, ?, ?)",
                new Object[]{link.getUserId(), link.getLink(), link.getName()});
    }

    public void update(InviteLink link) {
        // Changes nothing when the user has no row.
        db.execSQL("UPDATE t_invite_link SET LINK=?, NAME=? WHERE USER_ID=?",
                new Object[]{link.getLink(), link.getName(), link.getUserId()});
    }
}
