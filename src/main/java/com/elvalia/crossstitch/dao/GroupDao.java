/*
 * Maps Group2 entities to rows of the t_group table. A row holds a required name, an optional
 * cover, required price, size and enable integers, and optional uniqueid, firebase-version and
 * date integers. Property ordinals, createTable's column order, bind indices (ordinal plus one)
 * and cursor positions (offset plus ordinal) must stay in step for all nine columns. The id is
 * left to SQLite on insert and copied back by updateKeyAfterInsert.
 */
package com.elvalia.crossstitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvalia.crossstitch.dao.entity.Group2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupDao extends AbstractDao<Group2, Long> {

    public static final String TABLENAME = "t_group";

    /**
     * Properties of entity Group2.
     */
    public interface Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property cover = new Property(2, String.class, "cover", false, "COVER");
        public final static Property price = new Property(3, int.class, "price", false, "PRICE");
        public final static Property size = new Property(4, int.class, "size", false, "SIZE");
        public final static Property enable = new Property(5, int.class, "enable", false, "ENABLE");
        /**
         * The last three properties are Integer because their columns allow NULL; the three before
         * them are int to match NOT NULL columns.
         */
        public final static Property uniqueId = new Property(6, Integer.class, "uniqueid", false, "UNIQUEID");
        public final static Property firebaseVersion = new Property(7, Integer.class, "firebaseVersion", false, "FIREBASE_VERSION");
        public final static Property date = new Property(8, Integer.class, "date", false, "DATE");
    }

    public GroupDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the CREATE statement does nothing when t_group already exists, instead
        // of raising an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_group\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"COVER\" TEXT," + // 2: cover
                "\"PRICE\" INTEGER NOT NULL ," + // 3: price
                "\"SIZE\" INTEGER NOT NULL ," + // 4: size
                "\"ENABLE\" INTEGER NOT NULL ," + // 5: enable
                "\"UNIQUEID\" INTEGER," + // 6: uniqueId
                "\"FIREBASE_VERSION\" INTEGER, " +  // 7: firebaseVersion
                "\"DATE\" INTEGER);"); // 8: date
    }

    @Override
    protected Group2 readEntity(Cursor cursor, int offset) {
        // The name at offset + 1 is read without an isNull check because NAME is NOT NULL. The id,
        // cover and the three trailing Integer columns keep NULL as null.
        Group2 entity = new Group2(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.getInt(offset + 3),
                cursor.getInt(offset + 4),
                cursor.getInt(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        return entity;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    protected void bindValues(DatabaseStatement stmt, Group2 entity) {
        // Clearing resets all nine parameters to NULL, so each skipped optional bind stores NULL
        // rather than an earlier entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The name is bound with no null check, so an entity must carry a non-null name: the
        // column is NOT NULL, and Android's bindString rejects a null argument.
        stmt.bindString(2, entity.getName());

        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(3, cover);
        }

        stmt.bindLong(4, entity.getPrice());
        stmt.bindLong(5, entity.getSize());
        // getEnabled supplies the ENABLE column, which has ordinal 5 and so binds at index 6.
        stmt.bindLong(6, entity.getEnabled());

        Integer uniqueId = entity.getUniqueId();
        if (uniqueId != null) {
            stmt.bindLong(7, uniqueId);
        }
        Integer firebaseVersion = entity.getFirebaseVersion();
        if (firebaseVersion != null) {
            stmt.bindLong(8, firebaseVersion);
        } else {
            // After clearBindings, an explicit bindNull has the same effect as skipping the bind,
            // as is done for uniqueId and date.
            stmt.bindNull(8);
        }

        Integer date = entity.getDate();
        if (date != null) {
            stmt.bindLong(9, date);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Group2 entity) {
        // Same bindings as the DatabaseStatement overload, for a raw Android statement; the two
        // must be kept identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());

        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(3, cover);
        }

        stmt.bindLong(4, entity.getPrice());
        stmt.bindLong(5, entity.getSize());
        stmt.bindLong(6, entity.getEnabled());
        Integer uniqueId = entity.getUniqueId();
        if (uniqueId != null) {
            stmt.bindLong(7, uniqueId);
        }

        Integer firebaseVersion = entity.getFirebaseVersion();
        if (firebaseVersion != null) {
            stmt.bindLong(8, firebaseVersion);
        } else {
            stmt.bindNull(8);
        }

        Integer date = entity.getDate();
        if (date != null) {
            stmt.bindLong(9, date);
        }
    }

    @Override
    protected Long updateKeyAfterInsert(Group2 entity, long rowId) {
        // The rowid SQLite returns is the _id value, because that column is the INTEGER PRIMARY
        // KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Group2 entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected void readEntity(Cursor cursor, Group2 entity, int offset) {
        // Builds a fresh Group2 from the cursor and passes it with the target to
        // DaoMaster.copyColumns, so column positions live only in the other readEntity.
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    @Override
    protected boolean hasKey(Group2 entity) {
        // True once an id is present, whether it came from the caller or from an insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the greenDAO base class that Group2 instances may be modified after
        // creation, such as receiving their generated id.
        return true;
    }

}
