/*
 * Holds the database handle and one DaoConfig per DAO class, from which DaoSession objects are
 * built, and can create all seven tables. The constructor registers each DAO class, newSession
 * hands those configs to a new session, and copyColumns backs the refresh in WorkDao.
 */
package com.elvalia.crossstitch.dao;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, SQLite rejects CREATE TABLE for a table that already exists, so
        // the call throws and leaves the tables created before that point in place.
        CategoryDao.createTable(db, ifNotExists);
        CategoryGroupDao.createTable(db, ifNotExists);
        CrossStitchDao.createTable(db, ifNotExists);
        GalleryDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupWorkDao.createTable(db, ifNotExists);
        WorkDao.createTable(db, ifNotExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, 4); // schema version
        // Each registered class gets a DaoConfig in daoConfigMap, and DaoSession looks up all
        // seven by class, so a DAO left out here makes that lookup return null.
        registerDaoClass(CategoryDao.class);
        registerDaoClass(CategoryGroupDao.class);
        registerDaoClass(CrossStitchDao.class);
        registerDaoClass(GalleryDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupWorkDao.class);
        registerDaoClass(WorkDao.class);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Copies the column values of a freshly read row into an existing entity (greenDAO's refresh).
     * Relation and session fields are not columns and keep their values.
     */
    static void copyColumns(Object from, Object to) {
        try {
            // Only fields declared on the runtime class of from are visited, not inherited ones,
            // and to must be an instance of that class or Field.set throws
            // IllegalArgumentException.
            for (Field f : from.getClass().getDeclaredFields()) {
                Class<?> t = f.getType();
                // Boolean and Character wrappers are not Number subclasses, so fields of those
                // types are skipped like relation fields.
                if (!Modifier.isStatic(f.getModifiers()) && (t.isPrimitive() || t == String.class || t == byte[].class
                        || Number.class.isAssignableFrom(t))) {
                    f.setAccessible(true);
                    f.set(to, f.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Session scope means that within one session, loading the same key again returns the same
     * cached object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
}
