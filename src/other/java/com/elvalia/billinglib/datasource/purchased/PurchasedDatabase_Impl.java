/*
 * Defines the Room database that stores purchased in-app products and subscriptions, one row per
 * orderId in each of two tables. The open helper from createOpenHelper creates both tables and a
 * room_master_table row on a new file. On each open it checks the stored schema against the
 * expected column layouts and fails at the first table that differs. onOpen then records the
 * database and initializes the invalidation tracker, whose watched table names come from
 * createInvalidationTracker. DAOs are created lazily on first request, then shared, each bound to
 * this database instance.
 */
package com.elvalia.billinglib.datasource.purchased;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppDao;
import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppPurchasedDaoImpl;
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionDao;
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionPurchasedDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database over the in_app_purchased and subscription_purchased tables, at schema version 2.
 */
public final class PurchasedDatabase_Impl extends PurchasedDatabase {
    /**
     * Cached DAO for in_app_purchased: null until inAppDao() is first called, and never reset
     * after that.
     */
    public volatile InAppDao inAppPurchasedDao;

    /**
     * Cached DAO for subscription_purchased, filled on the first subscriptionDao() call.
     */
    public volatile SubscriptionDao subscriptionPurchasedDao;

    /**
     * Double-checked lazy creation. The volatile field lets the unlocked read see a fully built
     * DAO, and the lock ensures only one instance is ever created per database.
     */
    @Override
    public InAppDao inAppDao() {
        if (this.inAppPurchasedDao != null)
            return this.inAppPurchasedDao;
        synchronized (this) {
            // Checked again under the lock because another thread may have created the DAO between
            // the unlocked read and taking the lock.
            if (this.inAppPurchasedDao == null)
                this.inAppPurchasedDao = new InAppPurchasedDaoImpl(this);
            return this.inAppPurchasedDao;
        }
    }

    /**
     * Same double-checked pattern as inAppDao. Both getters lock on this database object, so a
     * first call to one can briefly wait on a first call to the other.
     */
    @Override
    public SubscriptionDao subscriptionDao() {
        if (this.subscriptionPurchasedDao != null)
            return this.subscriptionPurchasedDao;
        synchronized (this) {
            if (this.subscriptionPurchasedDao == null)
                this.subscriptionPurchasedDao = new SubscriptionPurchasedDaoImpl(this);
            return this.subscriptionPurchasedDao;
        }
    }

    /**
     * There are no shadow tables or views. Observers can watch only these two table names.
     */
    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap shadowTablesMap = new HashMap(0);
        final HashMap viewTables = new HashMap(0);
        return new InvalidationTracker((RoomDatabase)this, shadowTablesMap, viewTables, new String[] { "in_app_purchased", "subscription_purchased" });
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The version passed to Delegate and the hashes given after it are checked against
        // room_master_table on open. The identity hash written below must equal the first hash
        // argument.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Both tables use orderId as their sole primary key, so two rows with the same
                // orderId cannot coexist. Flags such as isAcknowledged are stored as INTEGER.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `in_app_purchased` (`orderId` TEXT NOT NULL, `productId` TEXT NOT NULL, `purchasedToken` TEXT NOT NULL, `isAcknowledged` INTEGER NOT NULL, `purchaseTime` INTEGER NOT NULL, `purchaseState` INTEGER NOT NULL, PRIMARY KEY(`orderId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `subscription_purchased` (`orderId` TEXT NOT NULL, `productId` TEXT NOT NULL, `purchasedToken` TEXT NOT NULL, `isAcknowledged` INTEGER NOT NULL, `purchaseTime` INTEGER NOT NULL, `purchaseState` INTEGER NOT NULL, `autoRenewing` INTEGER NOT NULL, PRIMARY KEY(`orderId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at one row, so
                // recreating the tables rewrites the hash instead of adding a second row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8c22353a8a0a10ca25c26edf3acad077')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the two data tables and leaves room_master_table in place. Registered
                // callbacks are then told of the destructive migration, and the null check covers
                // a database built without callbacks.
                _db.execSQL("DROP TABLE IF EXISTS `in_app_purchased`");
                _db.execSQL("DROP TABLE IF EXISTS `subscription_purchased`");
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++)
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onDestructiveMigration(_db);
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++)
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set and the invalidation tracker is initialized before any
                // callback's onOpen runs, so callbacks already see a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {}

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Runs after each migration and removes FTS sync triggers through Room's utility.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<>(6);
                // Arguments are name, SQL type, not-null flag, position in the primary key and
                // default value. orderId alone has position 1 and the rest have 0, matching
                // PRIMARY KEY(orderId) in createAllTables.
                columns.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 1, (String)null, 1));
                columns.put("productId", new TableInfo.Column("productId", "TEXT", true, 0, (String)null, 1));
                columns.put("purchasedToken", new TableInfo.Column("purchasedToken", "TEXT", true, 0, (String)null, 1));
                columns.put("isAcknowledged", new TableInfo.Column("isAcknowledged", "INTEGER", true, 0, (String)null, 1));
                columns.put("purchaseTime", new TableInfo.Column("purchaseTime", "INTEGER", true, 0, (String)null, 1));
                columns.put("purchaseState", new TableInfo.Column("purchaseState", "INTEGER", true, 0, (String)null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> indices = new HashSet<>(0);
                TableInfo expected = new TableInfo("in_app_purchased", columns, foreignKeys, indices);
                // read queries the live table's columns, foreign keys and indices. Any drift from
                // createAllTables, such as a changed type or a dropped NOT NULL, makes equals
                // fail.
                TableInfo found = TableInfo.read(_db, "in_app_purchased");
                // Validation stops at the first mismatch: if in_app_purchased differs,
                // subscription_purchased is never checked, and the message names the entity class
                // with both layouts.
                if (!expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(false, "in_app_purchased(com.elvalia.billinglib.datasource.purchased.inapps.local.InAppPurchasedItem).\n Expected:\n" + expected + "\n Found:\n" + found);
                } else {
                    // This is the same layout plus autoRenewing, so the map is sized for seven
                    // columns.
                    columns = new HashMap<>(7);
                    columns.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 1, (String)null, 1));
                    columns.put("productId", new TableInfo.Column("productId", "TEXT", true, 0, (String)null, 1));
                    columns.put("purchasedToken", new TableInfo.Column("purchasedToken", "TEXT", true, 0, (String)null, 1));
                    columns.put("isAcknowledged", new TableInfo.Column("isAcknowledged", "INTEGER", true, 0, (String)null, 1));
                    columns.put("purchaseTime", new TableInfo.Column("purchaseTime", "INTEGER", true, 0, (String)null, 1));
                    columns.put("purchaseState", new TableInfo.Column("purchaseState", "INTEGER", true, 0, (String)null, 1));
                    columns.put("autoRenewing", new TableInfo.Column("autoRenewing", "INTEGER", true, 0, (String)null, 1));
                    foreignKeys = new HashSet<>(0);
                    indices = new HashSet<>(0);
                    expected = new TableInfo("subscription_purchased", columns, foreignKeys, indices);
                    found = TableInfo.read(_db, "subscription_purchased");
                    // Success carries a null message. A mismatch reports subscription_purchased
                    // with its expected and found layouts.
                    return !expected.equals(found) ? new RoomOpenHelper.ValidationResult(false, "subscription_purchased(com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionPurchasedItem).\n Expected:\n" + expected + "\n Found:\n" + found) : new RoomOpenHelper.ValidationResult(true, (String)null);
                }
            }
        }, "8c22353a8a0a10ca25c26edf3acad077", "d9108194a2c0acae0913f43804d743a6");
        final Context context = config.context;
        // The file name comes from the Room configuration, and the open callback above drives
        // create, open and validation.
        SupportSQLiteOpenHelper.Configuration builder = SupportSQLiteOpenHelper.Configuration.builder(context).name(config.name).callback(_openCallback).build();
        // The helper factory comes from the configuration, so whoever built that configuration
        // chooses the SQLite implementation.
        return config.sqliteOpenHelperFactory.create(builder);
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared, so version changes rely on migrations supplied
        // elsewhere or on destructive recreation.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // An empty set means the builder does not have to supply any auto-migration spec classes.
        return (Set)(new HashSet());
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO class maps to the type converters its implementation reports it needs.
        Map map = (Map)(new HashMap());
        map.put(InAppDao.class, InAppPurchasedDaoImpl.getRequiredConverters());
        map.put(SubscriptionDao.class, SubscriptionPurchasedDaoImpl.getRequiredConverters());
        return map;
    }
}
