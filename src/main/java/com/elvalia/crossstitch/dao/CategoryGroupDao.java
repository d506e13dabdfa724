/*
 * A greenDAO data access object for t_category_group. Each row pairs a category_id with a
 * group_id, linking one category to one group. The table structure, cursor reading and statement
 * binding follow the same column order: id, category_id, group_id. Unlike CategoryDao, it keeps
 * the DaoSession it was built with and gives that session to every entity passed through
 * attachEntity. GroupRepository uses this DAO to insert and list category-to-group links.
 */
package com.elvalia.crossstitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvalia.crossstitch.dao.entity.CategoryGroup;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CategoryGroupDao extends AbstractDao<CategoryGroup, Long> {

    public static final String TABLENAME = "t_category_group";

    /**
     * Properties of entity CategoryGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public interface Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Both link columns use lowercase SQL names that match their property names. createTable
         * declares no foreign key for either column.
         */
        public final static Property CategoryId = new Property(1, Long.class, "category_id", false, "category_id");
        public final static Property GroupId = new Property(2, Long.class, "group_id", false, "group_id");
    }

    /**
     * Kept only so attachEntity can give it to each entity.
     */
    private DaoSession daoSession;

    public CategoryGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Both link columns are nullable INTEGERs, so a link row may lack either side.
        db.execSQL("CREATE TABLE " + constraint + "\"t_category_group\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"category_id\" INTEGER," + // 1: categoryId
                "\"group_id\" INTEGER);"); // 2: groupId
    }

    /**
     * All three columns may be NULL, so each is read through an isNull check into a Long.
     */
    protected CategoryGroup readEntity(final Cursor cursor, final int offset) {
        return new com.elvalia.crossstitch.dao.entity.CategoryGroup(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    protected Long readKey(final Cursor cursor, final int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Any null id or link id is left unbound and stored as SQL NULL. A null id lets AUTOINCREMENT
     * choose the key.
     */
    protected void bindValues(final DatabaseStatement stmt, CategoryGroup entity) {

        // Clearing first keeps a skipped field from carrying a value bound for an earlier entity.
        stmt.clearBindings();

        final Long id = entity.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }

        final Long category = entity.getCategoryId();
        if (null != category) {
            stmt.bindLong(2, category);
        }

        final Long group = entity.getGroupId();
        if (null != group) {
            stmt.bindLong(3, group);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload for a plain SQLiteStatement. The
     * two overloads must stay in step.
     */
    protected void bindValues(final SQLiteStatement stmt, CategoryGroup entity) {

        stmt.clearBindings();

        final Long id = entity.getId();
        if (null != id) {
            stmt.bindLong(1, id);
        }

        final Long category = entity.getCategoryId();
        if (null != category) {
            stmt.bindLong(2, category);
        }

        final Long group = entity.getGroupId();
        if (null != group) {
            stmt.bindLong(3, group);
        }
    }

    /**
     * The base attach runs first, and then the entity receives this DAO's session.
     */
    protected final void attachEntity(CategoryGroup entity) {
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    protected Long getKey(CategoryGroup entity) {
        return null != entity ? entity.getId() : null;
    }

    /**
     * Stores the generated row id on the entity and returns it.
     */
    protected Long updateKeyAfterInsert(CategoryGroup entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Fills the given instance by reading a new entity and copying its columns over through
     * DaoMaster.copyColumns.
     */
    @Override
    protected void readEntity(Cursor cursor, CategoryGroup entity, int offset) {
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    @Override
    protected boolean hasKey(CategoryGroup entity) {
        // An entity with a null id is treated as keyless.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
