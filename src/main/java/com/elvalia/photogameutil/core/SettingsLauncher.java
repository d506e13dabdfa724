/*
 * Opens the system's details page for this app through a settings intent.
 */
package com.elvalia.photogameutil.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * System settings screens.
 */
public class SettingsLauncher {

    /** The app's own page in the system settings, where permissions are granted. */
    public static void openAppSettings(Activity activity) {
        // The "package" scheme uri with this app's package name selects which app's page the
        // settings screen shows.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
