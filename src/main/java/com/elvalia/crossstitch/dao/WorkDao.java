/*
 * Maps Design objects to rows of the t_work table for greenDAO. It creates the table, binds a
 * Design's fields into insert and update statements, and turns cursor rows back into Design
 * objects. Each value's position must agree in four places: the Properties ordinal, the CREATE
 * TABLE column order, the 1-based bind index (ordinal plus one) and the cursor offset (offset plus
 * ordinal). Adding or moving a column therefore means changing all four together. Key handling
 * rests on the nullable id: null means not yet stored, and the row id is written back after
 * insert.
 */
package com.elvalia.crossstitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvalia.crossstitch.dao.entity.Design;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "t_work".
 */
public class WorkDao extends AbstractDao<Design, Long> {

    public static final String TABLENAME = "t_work";

    /**
     * Properties of entity Design, with their column names.
     */
    public interface Properties {
        /**
         * This is the only property flagged as primary key, and its column _id is INTEGER PRIMARY
         * KEY, which makes it SQLite's rowid.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * This is the only String column declared NOT NULL, and bindValues binds it without a null
         * check, so a Design with a null pixelsBitmap cannot be written.
         */
        public final static Property pixelsBitmap = new Property(1, String.class, "pixelsBitmap", false, "pixels_bitmap");
        public final static Property fillBitmap = new Property(2, String.class, "fillBitmap", false, "fill_bitmap");
        public final static Property positionData = new Property(3, String.class, "positionData", false, "position_data");
        public final static Property srcBitmap = new Property(4, String.class, "srcBitmap", false, "SRC_BITMAP");
        public final static Property finished = new Property(5, int.class, "finished", false, "FINISHED");
        public final static Property time = new Property(6, long.class, "time", false, "TIME");
        public final static Property milliseconds = new Property(7, long.class, "milliseconds", false, "MILLISECONDS");
        public final static Property price = new Property(8, int.class, "price", false, "PRICE");
        public final static Property enable = new Property(9, int.class, "enable", false, "ENABLE");
        public final static Property pos = new Property(10, int.class, "pos", false, "POS");
        public final static Property copyright = new Property(11, int.class, "copyright", false, "COPYRIGHT");
        public final static Property rate = new Property(12, int.class, "rate", false, "RATE");
        public final static Property uniqueId = new Property(13, long.class, "uniqueid", false, "UNIQUEID");
        public final static Property width = new Property(14, int.class, "width", false, "WIDTH");
        public final static Property height = new Property(15, int.class, "height", false, "HEIGHT");
        public final static Property colors = new Property(16, int.class, "colors", false, "COLORS");
        /**
         * Primitive-typed properties map to NOT NULL columns, while the Integer and Long ones at
         * ordinals 17 to 20 map to columns without NOT NULL and may be read back as null.
         */
        public final static Property firebaseVersion = new Property(17, Integer.class, "firebaseVersion", false, "FIREBASE_VERSION");
        public final static Property crossStitchId = new Property(18, Long.class, "crossStitchId", false, "CROSS_STITCH_ID");
        public final static Property shared = new Property(19, Integer.class, "shared", false, "SHARED");
        public final static Property removeAd = new Property(20, Integer.class, "removeAd", false, "remove_ad");
        public final static Property fileBaseData = new Property(21, String.class, "fileBaseData", false, "FILE_BASE_DATA");
    }


    public WorkDao(DaoConfig identityScope, AbstractDaoSession daoSession) {
        super(identityScope, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, the statement does nothing on an existing table, and an existing
        // table keeps its old columns either way.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. The quoted names must
        // match the column names in Properties.
        db.execSQL("CREATE TABLE " + constraint + "\"t_work\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"pixels_bitmap\" TEXT NOT NULL ," + // 1: pixelsBitmap
                "\"fill_bitmap\" TEXT," + // 2: fillBitmap
                "\"position_data\" TEXT," + // 3: positionData
                "\"SRC_BITMAP\" TEXT," + // 4: srcBitmap
                "\"FINISHED\" INTEGER NOT NULL ," + // 5: finished
                "\"TIME\" INTEGER NOT NULL ," + // 6: time
                "\"MILLISECONDS\" INTEGER NOT NULL ," + // 7: milliseconds
                "\"PRICE\" INTEGER NOT NULL ," + // 8: price
                "\"ENABLE\" INTEGER NOT NULL ," + // 9: enable
                "\"POS\" INTEGER NOT NULL ," + // 10: pos
                "\"COPYRIGHT\" INTEGER NOT NULL ," + // 11: copyright
                "\"RATE\" INTEGER NOT NULL ," + // 12: rate
                "\"UNIQUEID\" INTEGER NOT NULL ," + // 13: uniqueid
                "\"WIDTH\" INTEGER NOT NULL ," + // 14: width
                "\"HEIGHT\" INTEGER NOT NULL ," + // 15: height
                "\"COLORS\" INTEGER NOT NULL ," + // 16: colors
                "\"FIREBASE_VERSION\" INTEGER," + // 17: firebaseVersion
                "\"CROSS_STITCH_ID\" INTEGER," + // 18: crossStitchId
                "\"SHARED\" INTEGER," + // 19: shared
                "\"remove_ad\" INTEGER," + // 20: removeAd
                "\"FILE_BASE_DATA\" TEXT);"); // 21: fileBaseData
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Design entity) {
        // Clearing first matters because a prepared statement can be reused, so a slot skipped
        // below for a null value would otherwise keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();

        // A null id leaves slot 1 as NULL, so SQLite assigns the next _id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getPixelsBitmap());

        String fillBitmap = entity.getFillBitmap();
        if (fillBitmap != null) {
            stmt.bindString(3, fillBitmap);
        }

        String positionData = entity.getPositionData();
        if (positionData != null) {
            stmt.bindString(4, positionData);
        }

        String srcBitmap = entity.getSrcBitmap();
        if (srcBitmap != null) {
            stmt.bindString(5, srcBitmap);
        }
        // The int and long getters are widened to long. Slots 6 to 17 hold the NOT NULL columns
        // finished through colors, so width (ordinal 14) goes to slot 15.
        stmt.bindLong(6, entity.getFinished());
        stmt.bindLong(7, entity.getTime());
        stmt.bindLong(8, entity.getMilliseconds());
        stmt.bindLong(9, entity.getPrice());
        stmt.bindLong(10, entity.getEnable());
        stmt.bindLong(11, entity.getPos());
        stmt.bindLong(12, entity.getCopyright());
        stmt.bindLong(13, entity.getRate());
        stmt.bindLong(14, entity.getUniqueId());
        stmt.bindLong(15, entity.getWidth());
        stmt.bindLong(16, entity.getHeight());
        stmt.bindLong(17, entity.getColors());

        // A wrapper is unboxed only after the null check, so a null value leaves the slot NULL
        // instead of throwing NullPointerException.
        Integer firebaseVersion = entity.getFirebaseVersion();
        if (firebaseVersion != null) {
            stmt.bindLong(18, firebaseVersion);
        }

        Long crossStitchId = entity.getCrossStitchId();
        if (crossStitchId != null) {
            stmt.bindLong(19, crossStitchId);
        }

        Integer shared = entity.getShared();
        if (shared != null) {
            stmt.bindLong(20, shared);
        }

        Integer removeAd = entity.getRemoveAd();
        if (removeAd != null) {
            stmt.bindLong(21, removeAd);
        }

        String fileBaseData = entity.getFileBaseData();
        if (fileBaseData != null) {
            stmt.bindString(22, fileBaseData);
        }
    }

    /**
     * Binds the same values as the DatabaseStatement overload, but for the raw Android statement,
     * so the two bodies must stay identical in slot order.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Design entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getPixelsBitmap());

        String fillBitmap = entity.getFillBitmap();
        if (fillBitmap != null) {
            stmt.bindString(3, fillBitmap);
        }

        String positionData = entity.getPositionData();
        if (positionData != null) {
            stmt.bindString(4, positionData);
        }

        String srcBitmap = entity.getSrcBitmap();
        if (srcBitmap != null) {
            stmt.bindString(5, srcBitmap);
        }
        stmt.bindLong(6, entity.getFinished());
        stmt.bindLong(7, entity.getTime());
        stmt.bindLong(8, entity.getMilliseconds());
        stmt.bindLong(9, entity.getPrice());
        stmt.bindLong(10, entity.getEnable());
        stmt.bindLong(11, entity.getPos());
        stmt.bindLong(12, entity.getCopyright());
        stmt.bindLong(13, entity.getRate());
        stmt.bindLong(14, entity.getUniqueId());
        stmt.bindLong(15, entity.getWidth());
        stmt.bindLong(16, entity.getHeight());
        stmt.bindLong(17, entity.getColors());

        Integer firebaseVersion = entity.getFirebaseVersion();
        if (firebaseVersion != null) {
            stmt.bindLong(18, firebaseVersion);
        }

        Long crossStitchId = entity.getCrossStitchId();
        if (crossStitchId != null) {
            stmt.bindLong(19, crossStitchId);
        }

        Integer shared = entity.getShared();
        if (shared != null) {
            stmt.bindLong(20, shared);
        }

        Integer removeAd = entity.getRemoveAd();
        if (removeAd != null) {
            stmt.bindLong(21, removeAd);
        }

        String fileBaseData = entity.getFileBaseData();
        if (fileBaseData != null) {
            stmt.bindString(22, fileBaseData);
        }
    }

    @Override
    protected Long updateKeyAfterInsert(Design entity, long rowId) {
        // In a table with an INTEGER PRIMARY KEY, the insert's row id is the new _id, so storing
        // it lets later updates and deletes of this object find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Design entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected Design readEntity(Cursor cursor, int offset) {
        // Reads the row starting at column offset, so the same code can read this table's columns
        // from a cursor that carries other columns first. NOT NULL columns are read directly,
        // while nullable ones are tested with isNull so that NULL becomes null instead of a
        // number. For example, a row whose CROSS_STITCH_ID is NULL gives crossStitchId null.
        Design entity = new Design(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // pixelsBitmap
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fillBitmap
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // positionData
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // srcBitmap
                cursor.getInt(offset + 5), // finished
                cursor.getLong(offset + 6), // time
                cursor.getLong(offset + 7), // milliseconds
                cursor.getInt(offset + 8), // price
                cursor.getInt(offset + 9), // enable
                cursor.getInt(offset + 10), // pos
                cursor.getInt(offset + 11), // copyright
                cursor.getInt(offset + 12), // rate
                cursor.getLong(offset + 13), // uniqueid
                cursor.getInt(offset + 14), // width
                cursor.getInt(offset + 15), // height
                cursor.getInt(offset + 16), // colors
                cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // firebaseVersion
                cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // crossStitchId
                cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // shared
                cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // removeAd
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // fileBaseData
        );
        return entity;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column, so a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected void readEntity(Cursor cursor, Design entity, int offset) {
        // Refresh builds a fresh Design from the row and copies its column fields into the given
        // instance, so anything holding that object, such as the session's identity scope, sees
        // the new values without the object being replaced.
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    @Override
    protected boolean hasKey(Design entity) {
        // A null id means the object has not been stored yet, which is how greenDAO's save chooses
        // between inserting the object and updating it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
