/*
 * Maps GroupWork entities to rows of t_group_work, each holding an auto-assigned id plus a group
 * id and a work id. Both of those ids may be NULL, and the schema has no foreign key or uniqueness
 * constraint, so the same pair can appear more than once. Unlike a plain mapper, this DAO keeps
 * the session it was built with and gives it to every entity it attaches. Bind indices are ordinal
 * plus one and cursor positions are offset plus ordinal, matching createTable's column order.
 */
package com.elvalia.crossstitch.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvalia.crossstitch.dao.entity.GroupWork;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupWorkDao extends AbstractDao<GroupWork, Long> {

    public static final String TABLENAME = "t_group_work";

    /**
     * Properties of entity GroupWork.
     */
    public interface Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Property names here use underscores and match the column names exactly.
         */
        public final static Property groupId = new Property(1, Long.class, "group_id", false, "group_id");
        public final static Property workId = new Property(2, Long.class, "work_id", false, "work_id");
    }

    /**
     * Held only so attachEntity can pass it to each entity.
     */
    private DaoSession daoSession;


    public GroupWorkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists the statement is skipped for an existing table. No constraints link
        // group_id or work_id to other tables.
        db.execSQL("CREATE TABLE " + constraint + "\"t_group_work\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"group_id\" INTEGER," + // 1: groupId
                "\"work_id\" INTEGER);"); // 2: workId
    }

    @Override
    protected GroupWork readEntity(Cursor cursor, int offset) {
        // All three columns are nullable, so each is read through an isNull check and comes back
        // as null when empty.
        GroupWork entity = new GroupWork(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        return entity;
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, GroupWork entity) {
        // Clearing first makes each skipped bind store NULL rather than a value kept from the
        // previous entity.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(2, groupId);
        }
        Long workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindLong(3, workId);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GroupWork entity) {
        // Mirrors the DatabaseStatement overload for a raw Android statement; both must change
        // together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(2, groupId);
        }

        Long workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindLong(3, workId);
        }
    }

    @Override
    protected final void attachEntity(GroupWork entity) {
        // The base class attaches the entity first, then the entity receives this DAO's session.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    protected Long updateKeyAfterInsert(GroupWork entity, long rowId) {
        // The rowid equals _id because that column is the INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(GroupWork entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected void readEntity(Cursor cursor, GroupWork entity, int offset) {
        // Reads a fresh instance and passes it with the target to DaoMaster.copyColumns, so column
        // positions are defined only in the other readEntity.
        DaoMaster.copyColumns(readEntity(cursor, offset), entity);
    }

    @Override
    protected boolean hasKey(GroupWork entity) {
        // True once an id has been set by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
