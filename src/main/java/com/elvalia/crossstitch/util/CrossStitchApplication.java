/*
 * Runs once per process start. It records the package name, runs app-wide initialisation, opens
 * the "cross_stitch" database and keeps a DAO session for getDaoSession. It also sets up a handler
 * that later pays out pending bonus coins and broadcasts an action asking for a coins dialog. The
 * static instance is only assigned through setInstance.
 */
package com.elvalia.crossstitch.util;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.elvalia.crossstitch.dao.DaoMaster;
import com.elvalia.crossstitch.dao.DaoSession;
import com.elvalia.crossstitch.dao.helper.UpgradeHelper;
import com.elvalia.crossstitch.manager.AppInitializer;

public class CrossStitchApplication extends Application {

    public static CrossStitchApplication instance;

    private DaoSession daoSession;

    private DaoMaster daoMaster;

    private SQLiteDatabase database;

    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();

        AppSettings.packageName = getPackageName();

        AppInitializer.initApplication(this);

        initDatabase();

        // The no-argument Handler binds to the looper of the thread running onCreate.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent();
                // The stored amount is reset to 0 before it is added, so a later message does not
                // award the same coins again.
                int extraCoins = PrefsUtil.getInt(getBaseContext(), "extra_coins", 0);
                PrefsUtil.putInt(getBaseContext(), "extra_coins", 0);
                UserStats.addCoins(extraCoins);
                intent.putExtra("coins", extraCoins);
                intent.setAction("com.elvalia.crossstitch.show_get_coins_dialog_action");
                sendBroadcast(intent);
            }
        };

    }

    private void initDatabase() {

        database = new UpgradeHelper(this, "cross_stitch", null).getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();

    }

    public static CrossStitchApplication getInstance() {
        return instance;
    }

    public static void setInstance(CrossStitchApplication instance) {
        CrossStitchApplication.instance = instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Each call queues another message 30 seconds ahead. It needs onCreate to have run first,
     * since handler is null until then.
     */
    public void scheduleCoinsDialog() {
        handler.sendEmptyMessageDelayed(0, 30000L);
    }

}
