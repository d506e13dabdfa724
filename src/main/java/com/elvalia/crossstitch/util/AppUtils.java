/*
 * Looks other packages up through the PackageManager, either to test that one is installed or to
 * get an intent that opens it.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Other installed apps.
 */
public class AppUtils {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the app when it is installed, otherwise its store page. */
    public static Intent getLaunchIntent(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // No launch intent means the package is missing or has no launcher entry; the market: URI
        // then points at its store listing instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        return intent;
    }
}
