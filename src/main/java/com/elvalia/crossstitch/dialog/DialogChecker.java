/*
 * Keeps in prefs the day index of the last promotion. shouldShow compares that index with today,
 * and create stamps today before building the dialog, so the dialog shows at most once per day.
 */
package com.elvalia.crossstitch.dialog;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.elvalia.crossstitch.manager.PurchaseDialog;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.DayUtils;
import com.elvalia.crossstitch.util.PrefsUtil;

/**
 * The daily promotion: once a day, from the day after the first start, the coin store dialog
 * with its gift pack greets the user while the gift is on offer.
 */
public class DialogChecker {

    private final Activity activity;
    private final SharedPreferences prefs;
    private final int today;

    public DialogChecker(Activity activity) {
        this.activity = activity;
        prefs = PrefsUtil.getPrefs(activity);
        // Fixed at construction, so an instance kept past midnight still uses the earlier day.
        today = DayUtils.toDayIndex(System.currentTimeMillis());
    }

    public boolean shouldShow() {
        int lastDay = prefs.getInt("promotion_day", -1);
        // The very first check only records the day, which is why the offer starts on the next
        // day.
        if (lastDay == -1) {
            prefs.edit().putInt("promotion_day", today).apply();
            return false;
        }
        return AppSettings.giftEnabled && AppSettings.giftSku != null && today > lastDay;
    }

    public AlertDialog.Builder create() {
        prefs.edit().putInt("promotion_day", today).apply();
        return new PurchaseCoinsDialog(activity, new PurchaseDialog(activity));
    }
}
