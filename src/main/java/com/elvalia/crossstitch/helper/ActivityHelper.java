/*
 * Makes the status bar transparent on Lollipop and later, and does nothing on older versions.
 */
package com.elvalia.crossstitch.helper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

/**
 * Window setup for screens without a toolbar.
 */
public class ActivityHelper {

    /** The screen's own background shows through a transparent status bar. */
    public static void setup(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor takes effect only while the window draws the system bar
            // backgrounds.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
