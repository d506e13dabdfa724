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

/**
 * greenDAO data access for CrossStitch2 rows in t_cross_stitch, keyed by the Long _id. The
 * Properties ordinals, the createTable column order, the bind indexes and the cursor offsets must
 * all agree: ordinal n is bound at index n + 1 and read at offset + n.
 */
public class CrossStitchDao extends AbstractDao<CrossStitch2, Long> {

    /**
     * Must match the table name repeated inside the createTable statement.
     */
    public static final String TABLENAME = "t_cross_stitch";

    /**
     * Properties of entity CrossStitch2.
     */
    public interface Properties {
        /**
         * Field names, property names and column names differ throughout; queries use the column
         * name, the last constructor argument.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property hheight = new Property(1, int.class, "rows", false, "ROWS");
        public final static Property widht = new Property(2, int.class, "columns", false, "COLUMNS");
        public final static Property piece = new Property(3, int.class, "colorNum", false, "COLOR_NUM");
        public final static Property pattern = new Property(4, byte[].class, "pieces", false, "PIECES");
        public final static Property grid = new Property(5, byte[].class, "fills", false, "FILLS");
        public final static Property markGrid = new Property(6, byte[].class, "errors", false, "ERRORS");
        /**
         * Example of the mapping: ordinal 7 binds at index 8, is read at offset + 7, and is stored
         * in column error_pieces.
         */
        public final static Property symbolsGrid = new Property(7, byte[].class, "errorPieces", false, "error_pieces");
        public final static Property row = new Property(8, int.class, "state", false, "STATE");
        public final static Property column = new Property(9, int.class, "offsetX", false, "offset_x");
        public final static Property count = new Property(10, int.class, "offsetY", false, "offset_y");
        public final static Property remaining = new Property(11, int.class, "remainNum", false, "remain_num");
        public final static Property keep = new Property(12, int.class, "errorNum", false, "error_num");
        public final static Property charPos = new Property(13, int.class, "charPos", false, "char_pos");
        public final static Property protectes = new Property(14, byte[].class, "protectes", false, "PROTECTES");
        public final static Property chars = new Property(15, byte[].class, "chars", false, "CHARS");
        public final static Property colors = new Property(16, byte[].class, "colors", false, "COLORS");
        public final static Property colorRemains = new Property(17, byte[].class, "colorRemains", false, "color_remains");
        public final static Property scaleCtrlPanel = new Property(18, int.class, "scaleCtrlpanel", false, "scale_ctrl_panel");
        public final static Property order = new Property(19, byte[].class, "order", false, "ORDER");
    }


    public CrossStitchDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // int properties are NOT NULL columns and byte[] properties are nullable BLOBs; readEntity
        // relies on this split to decide which columns it null-checks.
        db.execSQL("CREATE TABLE " + constraint + "\"t_cross_stitch\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ROWS\" INTEGER NOT NULL ," + // 1: hheight
                "\"COLUMNS\" INTEGER NOT NULL ," + // 2: widht
                "\"COLOR_NUM\" INTEGER NOT NULL ," + // 3: piece
                "\"PIECES\" BLOB," + // 4: pattern
                "\"FILLS\" BLOB," + // 5: grid
                "\"ERRORS\" BLOB," + // 6: markGrid
                "\"error_pieces\" BLOB," + // 7: symbolsGrid
                "\"STATE\" INTEGER NOT NULL ," + // 8: row
                "\"offset_x\" INTEGER NOT NULL ," + // 9: column
                "\"offset_y\" INTEGER NOT NULL ," + // 10: count
                "\"remain_num\" INTEGER NOT NULL ," + // 11: remaining
                "\"error_num\" INTEGER NOT NULL ," + // 12: keep
                "\"char_pos\" INTEGER NOT NULL ," + // 13: charPos
                "\"PROTECTES\" BLOB," + // 14: protectes
                "\"CHARS\" BLOB," + // 15: chars
                "\"COLORS\" BLOB," + // 16: colors
                "\"color_remains\" BLOB," + // 17: colorRemains
                "\"scale_ctrl_panel\" INTEGER NOT NULL," + // 18: scaleCtrlPanel
                "\"ORDER\" BLOB);"); // 19: order
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CrossStitch2 entity) {
        // Clearing first makes any slot skipped below for a null value bind as SQL NULL, instead
        // of keeping a value left from an earlier entity on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id NULL, so SQLite assigns a new row id; with AUTOINCREMENT, ids of
        // deleted rows are never reused.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Getter names do not follow the property names; only the index decides the column, e.g.
        // getHeight() goes to ROWS and getWidth() to COLUMNS.
        stmt.bindLong(2, entity.getHeight());
        stmt.bindLong(3, entity.getWidth());
        stmt.bindLong(4, entity.getPieceCount());
 
        byte[] pattern = entity.getPattern();
        if (pattern != null) {
            stmt.bindBlob(5, pattern);
        }
 
        byte[] doneGrid = entity.getDoneGrid();
        if (doneGrid != null) {
            stmt.bindBlob(6, doneGrid);
        }
 
        byte[] markedGrid = entity.getMarkedGrid();
        if (markedGrid != null) {
            stmt.bindBlob(7, markedGrid);
        }
 
        byte[] symbolGrid = entity.getSymbolGrid();
        if (symbolGrid != null) {
            stmt.bindBlob(8, symbolGrid);
        }
        // Indexes 9 to 14 are the six NOT NULL int columns STATE through char_pos, in that order.
        stmt.bindLong(9, entity.getCurrentRow());
        stmt.bindLong(10, entity.getCurrentColumn());
        stmt.bindLong(11, entity.getStitchedCount());
        stmt.bindLong(12, entity.getRemaining());
        stmt.bindLong(13, entity.getZoom());
        stmt.bindLong(14, entity.getActiveSymbol());
 
        byte[] activeFlags = entity.getActiveFlags();
        if (activeFlags != null) {
            stmt.bindBlob(15, activeFlags);
        }
 
        byte[] pieceSymbols = entity.getPieceSymbols();
        if (pieceSymbols != null) {
            stmt.bindBlob(16, pieceSymbols);
        }
 
        byte[] pieceColors = entity.getPieceColors();
        if (pieceColors != null) {
            stmt.bindBlob(17, pieceColors);
        }
 
        byte[] pieceCounts = entity.getPieceCounts();
        if (pieceCounts != null) {
            stmt.bindBlob(18, pieceCounts);
        }
        // Index 19 is scale_ctrl_panel; swapping it with 20 would write an int into the ORDER blob
        // column.
        stmt.bindLong(19, entity.getProgress());
 
        byte[] selectedIds = entity.getSelectedIds();
        if (selectedIds != null) {
            stmt.bindBlob(20, selectedIds);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CrossStitch2 entity) {
        // Same bindings as the DatabaseStatement overload; both must change together or the two
        // paths write different columns.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getHeight());
        stmt.bindLong(3, entity.getWidth());
        stmt.bindLong(4, entity.getPieceCount());
 
        byte[] pattern = entity.getPattern();
        if (pattern != null) {
            stmt.bindBlob(5, pattern);
        }
 
        byte[] doneGrid = entity.getDoneGrid();
        if (doneGrid != null) {
            stmt.bindBlob(6, doneGrid);
        }
 
        byte[] markedGrid = entity.getMarkedGrid();
        if (markedGrid != null) {
            stmt.bindBlob(7, markedGrid);
        }
 
        byte[] symbolGrid = entity.getSymbolGrid();
        if (symbolGrid != null) {
            stmt.bindBlob(8, symbolGrid);
        }
        stmt.bindLong(9, entity.getCurrentRow());
        stmt.bindLong(10, entity.getCurrentColumn());
        stmt.bindLong(11, entity.getStitchedCount());
        stmt.bindLong(12, entity.getRemaining());
        stmt.bindLong(13, entity.getZoom());
        stmt.bindLong(14, entity.getActiveSymbol());
 
        byte[] activeFlags = entity.getActiveFlags();
        if (activeFlags != null) {
            stmt.bindBlob(15, activeFlags);
        }
 
        byte[] pieceSymbols = entity.getPieceSymbols();
        if (pieceSymbols != null) {
            stmt.bindBlob(16, pieceSymbols);
        }
 
        byte[] pieceColors = entity.getPieceColors();
        if (pieceColors != null) {
            stmt.bindBlob(17, pieceColors);
        }
 
        byte[] pieceCounts = entity.getPieceCounts();
        if (pieceCounts != null) {
            stmt.bindBlob(18, pieceCounts);
        }
        stmt.bindLong(19, entity.getProgress());
 
        byte[] selectedIds = entity.getSelectedIds();
        if (selectedIds != null) {
            stmt.bindBlob(20, selectedIds);
        }
    }

    @Override
    protected Long updateKeyAfterInsert(CrossStitch2 entity, long rowId) {
        // Writes the row id SQLite generated back into the entity, so a later update or delete of
        // the same object targets the inserted row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(CrossStitch2 entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected CrossStitch2 readEntity(Cursor cursor, int offset) {
        // Arguments follow ordinal order; the id and the nullable BLOBs are null-checked, while
        // the NOT NULL int columns are read directly.
        CrossStitch2 entity = new CrossStitch2(
                cursor.isNull(offset) ? null : cursor.getLong(offset), // id
                cursor.getInt(offset + 1), // hheight
                cursor.getInt(offset + 2), // widht
                cursor.getInt(offset + 3), // piece
                cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // pattern
                cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5), // grid
                cursor.isNull(offset + 6) ? null : cursor.getBlob(offset + 6), // markGrid
                cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7), // symbolsGrid
                cursor.getInt(offset + 8), // row
                cursor.getInt(offset + 9), // column
                cursor.getInt(offset + 10), // count
                cursor.getInt(offset + 11), // remaining
                cursor.getInt(offset + 12), // keep
                cursor.getInt(offset + 13), // charPos
                cursor.isNull(offset + 14) ? null : cursor.getBlob(offset + 14), // protectes
                cursor.isNull(offset + 15) ? null : cursor.getBlob(offset + 15), // chars
                cursor.isNull(offset + 16) ? null : cursor.getBlob(offset + 16), // colors
                cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17), // colorRemains
                cursor.getInt(offset + 18), // scaleCtrlPanel
                cursor.isNull(offset + 19) ? null : cursor.getBlob(offset + 19) // order
        );
        return entity;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is always the first column of the row at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected void readEntity(Cursor cursor, CrossStitch2 entity, int offset) {
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    @Override
    protected boolean hasKey(CrossStitch2 entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
