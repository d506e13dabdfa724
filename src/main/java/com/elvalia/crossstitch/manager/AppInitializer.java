/*
 * Sets up global app state through static fields of AppSettings and Settings. initApplication does
 * its work only in the main process. There it registers the application with AdManager and picks
 * an ad height from the screen height. It also records the first and current version codes in
 * preferences, then loads stored flags and counters before user stats. init applies gift values,
 * ad limits, timeouts and feature switches, and sets ready last, so once ready is true those
 * fields are already set.
 */
package com.elvalia.crossstitch.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.ad.AdManager;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.BitmapExporter;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.Settings;
import com.elvalia.crossstitch.util.UserStats;

public class AppInitializer {
    public static void init(Context context) {
        applyGiftConfig(context);
        setDefaultLimits();
        setTimeouts();
        enableFeatures();
        setReady();
    }

    private static void setReady() {
        AppSettings.ready = true;
    }

    public static void initApplication(CrossStitchApplication crossStitchApplication) {
        if (isMainProcess(crossStitchApplication)) {
            CrossStitchApplication.setInstance(crossStitchApplication);
            AdManager.setApplication(crossStitchApplication);
            AdManager.setUseContentView(true);
            int screenHeight = crossStitchApplication.getResources().getDisplayMetrics().heightPixels;
            // getDimension returns pixels, so both sides are compared in pixels. For example, a
            // screen 600dp tall is above 400dp but not above 720dp, so it gets the sw400 height.
            if (screenHeight <= crossStitchApplication.getResources().getDimension(R.dimen.dimen_400dp)) {
                AppSettings.adHeight = crossStitchApplication.getResources().getDimensionPixelSize(R.dimen.adv_height);
            } else if (screenHeight <= crossStitchApplication.getResources().getDimension(R.dimen.dimen_720dp)) {
                AppSettings.adHeight = crossStitchApplication.getResources().getDimensionPixelSize(R.dimen.adv_height_sw400);
            } else {
                AppSettings.adHeight = crossStitchApplication.getResources().getDimensionPixelSize(R.dimen.adv_height_sw720);
            }

            SharedPreferences prefs = PrefsUtil.getPrefs(crossStitchApplication);
            int version = BitmapExporter.getVersionCode(crossStitchApplication, crossStitchApplication.getPackageName());
            AppSettings.channel = BitmapExporter.getChannel(crossStitchApplication, crossStitchApplication.getPackageName());
            AppSettings.currentVersion = prefs.getInt("currentVersion", 0);
            int firstVersion = prefs.getInt("firstVersion", 0);
            // Remember the first installed version and store the running one when it changes
            if (version != AppSettings.currentVersion) {
                // The first version is set only on an upgrade while none is stored yet. From 0/0
                // with version 12, both are stored as 12. A later 13 keeps first at 12, and a
                // downgrade to 11 only rewrites current.
                if (version > AppSettings.currentVersion && firstVersion == 0) {
                    firstVersion = version;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("firstVersion", firstVersion);
                editor.putInt("currentVersion", version);
                // commit writes synchronously, so the stored versions are saved before the method
                // goes on.
                editor.commit();
            }

            AppSettings.firstVersion = firstVersion;
            AppSettings.versionCode = version;

            prefs = PrefsUtil.getPrefs(crossStitchApplication);
            Settings.firstTip = prefs.getBoolean("first_tip", true);
            Settings.firstLogin = prefs.getBoolean("first_login", true);
            Settings.version = prefs.getInt("version", 0);
            Settings.signDate = prefs.getInt("sign_date", 0);
            Settings.signTimes = prefs.getInt("sign_times", 0);
            Settings.playTime = prefs.getInt("play_time", 0);
            AppSettings.isSubscribed = prefs.getBoolean("subscribe_user", false);
            // A missing "gift" key counts as true here but as false in the isVip check below, so
            // isVip stays false until the key or vip_user is actually stored true.
            AppSettings.giftEnabled = prefs.getBoolean("gift", true);
            AppSettings.isVip = prefs.getBoolean("vip_user", false) || prefs.getBoolean("gift", false);

            UserStats.loadStats();
        }
    }

    // Whether the current process is the app's main process
    private static boolean isMainProcess(Context cxt) {
        int curPid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        // The current pid is looked up among the running processes. A process with that pid whose
        // name differs from the package name, such as a ":"-suffixed process, is not main. A pid
        // that is not listed also gives false.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == curPid) {
                return cxt.getPackageName().equals(appProcess.processName);
            }
        }

        return false;
    }

    public static void enableFeatures() {
        AppSettings.coinsEnabled = true;
        AppSettings.adsEnabled = true;
    }

    public static void setDefaultLimits() {
        AppSettings.interstitialInterval = 60;
        AppSettings.adDelay = 5;
        AppSettings.adRetries = 3;
    }

    public static void applyGiftConfig(Context context) {
        // A missing key counts as true, so the gift values are set unless "gift" is stored false.
        // Nothing here ever sets giftEnabled to false.
        boolean gift = PrefsUtil.getBoolean(context, "gift", true);
        if (gift) {
            AppSettings.giftName = "Gift";
            AppSettings.giftSku = BillingManager.GIFT_SKU;
            AppSettings.giftCoins = 4000;
            AppSettings.giftImports = 3;
            AppSettings.giftClears = 20;
            AppSettings.giftEnabled = true;
        }
    }

    public static void setTimeouts() {
        AppSettings.bannerTimeout = 600;
        AppSettings.adTimeout = 600;
    }

    public static void initActivityAds(Activity context) {
        AdManager.initAds(context);
    }
}
