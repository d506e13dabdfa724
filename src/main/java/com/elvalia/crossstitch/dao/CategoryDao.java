/*
 * A greenDAO data access object that stores Category2 entities as rows of t_category. createTable
 * defines four columns: id, name, uniqueid and loading. readEntity and readKey turn cursor rows
 * into entities and keys, and the two bindValues overloads fill insert and update statements.
 * getKey, hasKey and updateKeyAfterInsert handle the Long primary key. The column order must match
 * in Properties, createTable, readEntity and bindValues. That means cursor positions 0 to 3 and
 * statement indexes 1 to 4.
 */
package com.elvalia.crossstitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvalia.crossstitch.dao.entity.Category2;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps Category2 to t_category.
 */
public class CategoryDao extends AbstractDao<Category2, Long> {

    public static final String TABLENAME = "t_category";

    public CategoryDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Each Property's first argument is its column position, and its last argument is the SQL
     * column name. Only Id is flagged as the primary key, and it maps to the _id column.
     */
    public interface Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property UniqueId = new Property(2, Integer.class, "uniqueid", false, "UNIQUEID");
        public final static Property Loading = new Property(3, Integer.class, "loading", false, "LOADING");
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table is already present
        // instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"t_category\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"UNIQUEID\" INTEGER," + // 2: uniqueid
                "\"LOADING\" INTEGER);"); // 3: loading

    }

    /**
     * Columns are read from offset onward, so a row holding other columns first can still be
     * mapped. Name is read without a null check, which matches its NOT NULL column.
     */
    protected Category2 readEntity(final Cursor cursor, final int offset) {
        return new com.elvalia.crossstitch.dao.entity.Category2(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
    }

    protected Long readKey(final Cursor cursor, final int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Bind indexes are 1-based, so column position 0 goes to index 1. A null id, uniqueId or
     * loading is left unbound and is written as SQL NULL. A null id then lets AUTOINCREMENT assign
     * the key. Name is bound with no null check, so it must be non-null, as the NOT NULL column
     * also requires.
     */
    protected void bindValues(final DatabaseStatement stmt, Category2 category) {

        // Clearing first means a field skipped below does not keep a value bound for an earlier
        // entity on this statement.
        stmt.clearBindings();

        final Long id = category.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, category.getName());

        final Integer uniqueId = category.getUniqueId();
        if (null != uniqueId) {
            stmt.bindLong(3, uniqueId);
        }

        final Integer loading = category.getLoading();
        if (null != loading) {
            stmt.bindLong(4, loading);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload for a plain Android
     * SQLiteStatement. The two overloads must change together.
     */
    protected void bindValues(final SQLiteStatement stmt, Category2 category) {

        stmt.clearBindings();

        final Long id = category.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, category.getName());

        final Integer uniqueId = category.getUniqueId();
        if (null != uniqueId) {
            stmt.bindLong(3, uniqueId);
        }

        final Integer loading = category.getLoading();
        if (null != loading) {
            stmt.bindLong(4, loading);
        }
    }

    protected Long getKey(Category2 category) {
        return null != category ? category.getId() : null;
    }

    /**
     * Writes the new row id back into the entity. For example, an insert that returns rowId 7
     * leaves getId() returning 7.
     */
    protected Long updateKeyAfterInsert(Category2 category, long rowId) {
        category.setId(rowId);
        return rowId;
    }

    /**
     * Refreshes an existing instance in place. It builds a fresh entity from the cursor and copies
     * its columns into entity through DaoMaster.copyColumns.
     */
    @Override
    protected void readEntity(Cursor cursor, Category2 entity, int offset) {
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    /**
     * An entity whose id is null counts as having no key.
     */
    @Override
    protected boolean hasKey(Category2 entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true permits update calls on this DAO.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
