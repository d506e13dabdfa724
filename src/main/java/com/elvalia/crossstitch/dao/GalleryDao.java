/*
 * Maps Work2 entities to rows of the t_gallery table. A row has four columns: an auto-assigned id,
 * an optional PATH text, a required UNIQUEID long and an optional SHARED integer. Property
 * ordinals, createTable's column order, bind indices (ordinal plus one) and cursor positions
 * (offset plus ordinal) must stay in step. An entity inserted with a null id gets its rowid from
 * SQLite, which updateKeyAfterInsert then writes back.
 */
package com.elvalia.crossstitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvalia.crossstitch.dao.entity.Work2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_gallery".
 */
public class GalleryDao extends AbstractDao<Work2, Long> {

    public static final String TABLENAME = "t_gallery";

    /**
     * Properties of entity Work2.
     */
    public interface Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property path = new Property(1, String.class, "path", false, "PATH");
        /**
         * The property name is spelled uniqueid while the getter is getUniqueId. The type is
         * primitive long because the column is NOT NULL.
         */
        public final static Property uniqueId = new Property(2, long.class, "uniqueid", false, "UNIQUEID");
        /**
         * Integer rather than int, so a missing value can be stored as NULL.
         */
        public final static Property shared = new Property(3, Integer.class, "shared", false, "SHARED");
    }


    public GalleryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_gallery\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PATH\" TEXT," + // 1: path
                "\"UNIQUEID\" INTEGER NOT NULL," + // 2: uniqueid
                "\"SHARED\" INTEGER);"); // 3: shared
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Work2 entity) {
        // Clearing resets every parameter to NULL, so the skipped binds for id, path and shared
        // cannot carry values over from an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        // Bound unconditionally because a primitive long can never be null, which satisfies the
        // NOT NULL column.
        stmt.bindLong(3, entity.getUniqueId());
 
        Integer shared = entity.getShared();
        if (shared != null) {
            stmt.bindLong(4, shared);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Work2 entity) {
        // Mirrors the DatabaseStatement overload for a raw Android statement; both must change
        // together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getUniqueId());
 
        Integer shared = entity.getShared();
        if (shared != null) {
            stmt.bindLong(4, shared);
        }
    }

    @Override
    protected Long updateKeyAfterInsert(Work2 entity, long rowId) {
        // The returned rowid equals _id because that column is the INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Work2 entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected Work2 readEntity(Cursor cursor, int offset) {
        // Path and shared are checked with isNull so NULL columns stay null. The NOT NULL uniqueid
        // column is read directly at offset + 2.
        Work2 entity = new Work2(
                cursor.isNull(offset) ? null : cursor.getLong(offset), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
                cursor.getLong(offset + 2), // uniqueid
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // shared
        );
        return entity;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected void readEntity(Cursor cursor, Work2 entity, int offset) {
        // Reads a fresh instance and passes it with the target to DaoMaster.copyColumns, so column
        // positions are defined only in the other readEntity.
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    @Override
    protected boolean hasKey(Work2 entity) {
        // True once an id exists, whether set by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
