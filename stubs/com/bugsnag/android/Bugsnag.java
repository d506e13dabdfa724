// Stand-in for the Bugsnag crash reporter: its server can't be had here, so nothing is sent.
// init only remembers the application context it was given; notify keeps the last reported error.
package com.bugsnag.android;

import android.content.Context;

public final class Bugsnag {
    private static Context context;
    private static Throwable lastError;

    public static void init(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
        }
    }

    public static void notify(Throwable error) {
        lastError = error;
    }
}
