/*
 * Reads the platform's status bar height dimension, in pixels.
 */
package com.elvalia.photogameutil.core;

import android.content.Context;

/**
 * Screen measures.
 */
public class ScreenUtils {

    /** Height of the status bar, which sits over the top of a full-screen layout. */
    public static int getTopInset(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the inset is then 0
        // pixels.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
