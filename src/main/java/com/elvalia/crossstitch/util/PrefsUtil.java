/*
 * Typed getters and setters over the app's single private SharedPreferences file "cross_stitch",
 * opened again on every call; each put commits before returning.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

public class PrefsUtil {

    /**
     * defaultStr comes back only when the key is absent.
     */
    public static String getString(Context context, String key, String defaultStr) {
        SharedPreferences pref = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
        String value = pref.getString(key, defaultStr);

        return value;
    }

    public static int getInt(Context context, String key, int defaultInt) {
        SharedPreferences pref = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
        int value = pref.getInt(key, defaultInt);

        return value;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultBool) {
        SharedPreferences pref = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
        boolean value = pref.getBoolean(key, defaultBool);

        return value;
    }

    public static long getLong(Context context, String key, long defaultLong) {
        SharedPreferences pref = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
        long value = pref.getLong(key, defaultLong);

        return value;
    }


    /**
     * commit writes to disk on the calling thread and blocks until done; its boolean result is not
     * returned.
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * Gives callers one handle for reading several keys, as UserStats.loadStats does.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);
    }

    public static void addToStringSet(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("cross_stitch", Context.MODE_PRIVATE);

        // The set is stored as one comma-joined string that starts empty. For example, "" becomes
        // ",red", then ",red,blue". The check is by whole entry, so "re" is added beside ",red".
        String targetSet = prefs.getString(key, "");
        // Since "".split(",") gives [""] and ",red" splits to ["", "red"], an empty value always
        // counts as present and is never appended. A value containing a comma, e.g. "a,b", never
        // equals a split entry, so it is appended on every call.
        if (!Arrays.asList(targetSet.split(",")).contains(value)) {
            targetSet += "," + value;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, targetSet);
            editor.commit();
        }
    }
}
