/*
 * Holds the user's coin, import and clear counts in static fields, saves every change to
 * SharedPreferences, and mirrors the counts to the signed-in user's node in Firebase Realtime
 * Database. loadStats must run first, or the counts read as 0. Coins gate all uploads: they start
 * only once the remote coin count is known and is equal to or lower than the local one, and
 * imports and clears are uploaded only after that.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elvalia.crossstitch.bean.User;
import com.elvalia.crossstitch.manager.UserSyncManager;

// user status 都以本地为准
public class UserStats {
    private static int coins;
    private static int importNum;
    private static int clearNum;

    /**
     * Becomes true once local and remote coins agreed or local was higher; nothing here sets it
     * back to false.
     */
    public static boolean synced = false;
    /**
     * -1 means the remote coin count is unknown, which makes the next syncCoins fetch it.
     */
    private static int remoteCoins = -1;

    public static int getCoins() {
        return coins;
    }

    //从SharedPref读取stats
    public static void loadStats() {
        Context ctx = CrossStitchApplication.getInstance();
        SharedPreferences prefs = PrefsUtil.getPrefs(ctx);
        // A missing coins key gives -1, not 0.
        coins = prefs.getInt("coins", -1);
        clearNum = prefs.getInt("clear_num", 0);

        // A saved import_num wins; before one exists, the first_import flag gives 1 import if
        // still true, else 0.
        int importChance = prefs.getInt("import_num", -1);
        if (importChance != -1) { // 已存过import_num时不再看first_import
            importNum = importChance;
        } else {
            importNum = prefs.getBoolean("first_import", true) ? 1 : 0;
        }
    }

    private static void syncCoins() {
        Context ctx = CrossStitchApplication.getInstance();
        PrefsUtil.putInt(ctx, "coins", coins);

        // 同步到云端
        if (UserSyncManager.getCurrentUser() != null) {
            User u = UserSyncManager.getCurrentUser();
            // Example: local 120, remote fetched as 100: not equal, so synced stays false; the
            // recursive call then sees 100 < 120, uploads 120 and sets synced. If remote were 150,
            // neither branch runs and nothing is uploaded.
            if (remoteCoins == -1) { //此时不知道云端的币数是多少,刷新
                FirebaseDatabase.getInstance().getReference().child("users").child(u.getUid()).child("coins").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A null value leaves remoteCoins at -1, so the next change fetches again.
                        // The cast expects the database to return the number as a Long.
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            remoteCoins = (int) (long) (Long) dataSnapshot.getValue();
                            if (remoteCoins == coins) {
                                synced = true;
                            }
                            syncCoins();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            } else if (remoteCoins < coins || synced) {

                synced = true;

                FirebaseDatabase.getInstance().getReference().child("users").child(u.getUid()).child("coins").setValue(coins);
                remoteCoins = coins;
            }
        }
    }

    private static void syncImports() {
        Context ctx = CrossStitchApplication.getInstance();
        PrefsUtil.putInt(ctx, "import_num", importNum);

        // Skipped until coins have synced, though the local value is always saved.
        if (UserSyncManager.getCurrentUser() != null && synced) {
            FirebaseDatabase.getInstance().getReference().child("users").child(UserSyncManager.getCurrentUser().getUid()).child("imports").setValue(importNum);
        }
    }

    private static void syncClears() {
        Context ctx = CrossStitchApplication.getInstance();
        PrefsUtil.putInt(ctx, "clear_num", clearNum);

        if (UserSyncManager.getCurrentUser() != null && synced) {
            FirebaseDatabase.getInstance().getReference().child("users").child(UserSyncManager.getCurrentUser().getUid()).child("clears").setValue(clearNum);
        }
    }


    public static void setCoins(int coins) {
        UserStats.coins = coins;
        syncCoins();
    }

    public static void spendCoins(int num) {
        coins -= num;
        syncCoins();
    }

    public static void addCoins(int num) {
        coins += num;
        syncCoins();
    }

    public static int getImportNum() {
        return importNum;
    }

    public static void addImports(int num) {
        importNum += num;
        syncImports();
    }

    public static void decrementImports() {
        importNum--;
        syncImports();
    }

    public static int getClearNum() {
        return clearNum;
    }

    public static void addClears(int num) {
        clearNum += num;
        syncClears();
    }

    public static void decrementClears() {
        clearNum--;
        syncClears();
    }


    /**
     * Only records the remote value and may set synced; it uploads nothing.
     */
    public static void setRemoteCoins(int remoteCoins) {
        UserStats.remoteCoins = remoteCoins;
        if (UserStats.remoteCoins == UserStats.coins) {
            UserStats.synced = true; // 当初始remote和local相同时，认为是synced了
        }
    }

    // 强制设置importNum
    public static void setImportNum(int importNum) {
        UserStats.importNum = importNum;
        syncImports();
    }

    public static void setClearNum(int clearNum) {
        UserStats.clearNum = clearNum;
        syncClears();
    }
}
