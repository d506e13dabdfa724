/*
 * Maps CrossStitch2 entities to rows of the t_cross_stitch table through greenDAO. Each of the
 * twenty fields has one slot whose position must agree in four places: the Properties ordinal, the
 * column order in createTable, the bind index (ordinal plus one) in both bindValues overloads, and
 * the cursor position (offset plus ordinal) in readEntity. Adding or reordering a column therefore
 * means editing all four together. Integer fields live in NOT NULL columns and are read without
 * null checks, while every byte array is an optional BLOB. On insert the id is left to SQLite and
 * then written back into the entity by updateKeyAfterInsert.
 */
package com.elvalia.crossstitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvalia.crossstitch.dao.entity.CrossStitch2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CrossStitchDao extends AbstractDao<CrossStitch2, Long> {

    public static final String TABLENAME = "t_cross_stitch";

    /**
     * Properties of entity CrossStitch2.
     */
    public interface Properties {
        /**
         * Property arguments are ordinal, Java type, property name, primary-key flag and column
         * name; only ordinal 0 is flagged as the key, and it maps to the _id column.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property rows = new Property(1, int.class, "rows", false, "ROWS");
        public final static Property columns = new Property(2, int.class, "columns", false, "COLUMNS");
        public final static Property colorNum = new Property(3, int.class, "colorNum", false, "COLOR_NUM");
        public final static Property pieces = new Property(4, byte[].class, "pieces", false, "PIECES");
        public final static Property fills = new Property(5, byte[].class, "fills", false, "FILLS");
        public final static Property errors = new Property(6, byte[].class, "errors", false, "ERRORS");
        /**
         * Column names mix upper case and snake_case, so queries must use each Property's column
         * name rather than derive it from the field name.
         */
        public final static Property errorPieces = new Property(7, byte[].class, "errorPieces", false, "error_pieces");
        public final static Property state = new Property(8, int.class, "state", false, "STATE");
        public final static Property offsetX = new Property(9, int.class, "offsetX", false, "offset_x");
        public final static Property offsetY = new Property(10, int.class, "offsetY", false, "offset_y");
        public final static Property remainNum = new Property(11, int.class, "remainNum", false, "remain_num");
        public final static Property errorNum = new Property(12, int.class, "errorNum", false, "error_num");
        public final static Property charPos = new Property(13, int.class, "charPos", false, "char_pos");
        public final static Property protectes = new Property(14, byte[].class, "protectes", false, "PROTECTES");
        public final static Property chars = new Property(15, byte[].class, "chars", false, "CHARS");
        public final static Property colors = new Property(16, byte[].class, "colors", false, "COLORS");
        public final static Property colorRemains = new Property(17, byte[].class, "colorRemains", false, "color_remains");
        public final static Property scaleCtrlpanel = new Property(18, int.class, "scaleCtrlpanel", false, "scale_ctrl_panel");
        /**
         * ORDER is an SQL keyword, which is why createTable quotes every column name.
         */
        public final static Property order = new Property(19, byte[].class, "order", false, "ORDER");
    }


    public CrossStitchDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement becomes a no-op on an existing table instead of failing
        // with an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Double-quoting each identifier lets ROWS and ORDER, both SQL keywords, serve as column
        // names. AUTOINCREMENT stops SQLite from handing a deleted row's id to a new row.
        db.execSQL("CREATE TABLE " + constraint + "\"t_cross_stitch\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ROWS\" INTEGER NOT NULL ," + // 1: rows
                "\"COLUMNS\" INTEGER NOT NULL ," + // 2: columns
                "\"COLOR_NUM\" INTEGER NOT NULL ," + // 3: colorNum
                "\"PIECES\" BLOB," + // 4: pieces
                "\"FILLS\" BLOB," + // 5: fills
                "\"ERRORS\" BLOB," + // 6: errors
                "\"error_pieces\" BLOB," + // 7: errorPieces
                "\"STATE\" INTEGER NOT NULL ," + // 8: state
                "\"offset_x\" INTEGER NOT NULL ," + // 9: offsetX
                "\"offset_y\" INTEGER NOT NULL ," + // 10: offsetY
                "\"remain_num\" INTEGER NOT NULL ," + // 11: remainNum
                "\"error_num\" INTEGER NOT NULL ," + // 12: errorNum
                "\"char_pos\" INTEGER NOT NULL ," + // 13: charPos
                "\"PROTECTES\" BLOB," + // 14: protectes
                "\"CHARS\" BLOB," + // 15: chars
                "\"COLORS\" BLOB," + // 16: colors
                "\"color_remains\" BLOB," + // 17: colorRemains
                "\"scale_ctrl_panel\" INTEGER NOT NULL," + // 18: scaleCtrlpanel
                "\"ORDER\" BLOB);"); // 19: order
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CrossStitch2 entity) {
        // Clearing first resets every parameter to NULL, so each skipped bind below stores NULL
        // rather than a value left over from the previous entity when the statement is reused.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite picks the next rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind index is ordinal plus one: rows has ordinal 1 and therefore binds at index 2.
        stmt.bindLong(2, entity.getRows());
        stmt.bindLong(3, entity.getColumns());
        stmt.bindLong(4, entity.getColorNum());
 
        // Each byte array is bound only when present; a null array leaves its BLOB column NULL,
        // and readEntity turns that back into null.
        byte[] pieces = entity.getPieces();
        if (pieces != null) {
            stmt.bindBlob(5, pieces);
        }
 
        byte[] fills = entity.getFills();
        if (fills != null) {
            stmt.bindBlob(6, fills);
        }
 
        byte[] errors = entity.getErrors();
        if (errors != null) {
            stmt.bindBlob(7, errors);
        }
 
        byte[] errorPieces = entity.getErrorPieces();
        if (errorPieces != null) {
            // Worked mapping: errorPieces has ordinal 7, so it binds at index 8 here and is read
            // at cursor position offset + 7.
            stmt.bindBlob(8, errorPieces);
        }
        stmt.bindLong(9, entity.getState());
        stmt.bindLong(10, entity.getOffsetX());
        stmt.bindLong(11, entity.getOffsetY());
        stmt.bindLong(12, entity.getRemainNum());
        stmt.bindLong(13, entity.getErrorNum());
        stmt.bindLong(14, entity.getCharPos());
 
        byte[] protectes = entity.getProtectes();
        if (protectes != null) {
            stmt.bindBlob(15, protectes);
        }
 
        byte[] chars = entity.getChars();
        if (chars != null) {
            stmt.bindBlob(16, chars);
        }
 
        byte[] colors = entity.getColors();
        if (colors != null) {
            stmt.bindBlob(17, colors);
        }
 
        byte[] colorRemains = entity.getColorRemains();
        if (colorRemains != null) {
            stmt.bindBlob(18, colorRemains);
        }
        // scaleCtrlpanel sits between two BLOBs because positions follow the schema, not the field
        // type: ordinal 18 gives index 19.
        stmt.bindLong(19, entity.getScaleCtrlpanel());
 
        byte[] order = entity.getOrder();
        if (order != null) {
            stmt.bindBlob(20, order);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CrossStitch2 entity) {
        // Same bindings as the DatabaseStatement overload, applied to a raw Android statement; any
        // change to one overload must be copied to the other.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRows());
        stmt.bindLong(3, entity.getColumns());
        stmt.bindLong(4, entity.getColorNum());
 
        byte[] pieces = entity.getPieces();
        if (pieces != null) {
            stmt.bindBlob(5, pieces);
        }
 
        byte[] fills = entity.getFills();
        if (fills != null) {
            stmt.bindBlob(6, fills);
        }
 
        byte[] errors = entity.getErrors();
        if (errors != null) {
            stmt.bindBlob(7, errors);
        }
 
        byte[] errorPieces = entity.getErrorPieces();
        if (errorPieces != null) {
            stmt.bindBlob(8, errorPieces);
        }
        stmt.bindLong(9, entity.getState());
        stmt.bindLong(10, entity.getOffsetX());
        stmt.bindLong(11, entity.getOffsetY());
        stmt.bindLong(12, entity.getRemainNum());
        stmt.bindLong(13, entity.getErrorNum());
        stmt.bindLong(14, entity.getCharPos());
 
        byte[] protectes = entity.getProtectes();
        if (protectes != null) {
            stmt.bindBlob(15, protectes);
        }
 
        byte[] chars = entity.getChars();
        if (chars != null) {
            stmt.bindBlob(16, chars);
        }
 
        byte[] colors = entity.getColors();
        if (colors != null) {
            stmt.bindBlob(17, colors);
        }
 
        byte[] colorRemains = entity.getColorRemains();
        if (colorRemains != null) {
            stmt.bindBlob(18, colorRemains);
        }
        stmt.bindLong(19, entity.getScaleCtrlpanel());
 
        byte[] order = entity.getOrder();
        if (order != null) {
            stmt.bindBlob(20, order);
        }
    }

    @Override
    protected Long updateKeyAfterInsert(CrossStitch2 entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, the rowid SQLite returns is the key itself, and
        // storing it lets later updates and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(CrossStitch2 entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected CrossStitch2 readEntity(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor row, and each argument reads
        // position offset plus its ordinal. The id and the BLOBs are checked with isNull so a NULL
        // stays null, while the NOT NULL integer columns are read directly.
        CrossStitch2 entity = new CrossStitch2(
                cursor.isNull(offset) ? null : cursor.getLong(offset), // id
                cursor.getInt(offset + 1), // rows
                cursor.getInt(offset + 2), // columns
                cursor.getInt(offset + 3), // colorNum
                cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // pieces
                cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5), // fills
                cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6), // errors
                cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7), // errorPieces
                cursor.getInt(offset + 8), // state
                cursor.getInt(offset + 9), // offsetX
                cursor.getInt(offset + 10), // offsetY
                cursor.getInt(offset + 11), // remainNum
                cursor.getInt(offset + 12), // errorNum
                cursor.getInt(offset + 13), // charPos
                cursor.isNull(offset + 14) ? null : cursor.getBlob(offset + 14), // protectes
                cursor.isNull(offset + 15) ? null : cursor.getBlob(offset + 15), // chars
                cursor.isNull(offset + 16) ? null : cursor.getBlob(offset + 16), // colors
                cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17), // colorRemains
                cursor.getInt(offset + 18), // scaleCtrlpanel
                cursor.isNull(offset + 19) ? null : cursor.getBlob(offset + 19) // order
        );
        return entity;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is at offset + 0; a NULL _id gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected void readEntity(Cursor cursor, CrossStitch2 entity, int offset) {
        // Builds a fresh instance from the same cursor position and passes it with the target to
        // DaoMaster.copyColumns, so column positions are defined only in the other readEntity.
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    @Override
    protected boolean hasKey(CrossStitch2 entity) {
        // True once the caller has set an id or updateKeyAfterInsert has stored the rowid.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the greenDAO base class that entities of this type may be changed
        // after creation, for example by receiving their generated id.
        return true;
    }

}
