/*
 * Tests whether a touch lies on a view by comparing the event's raw screen coordinates with the
 * view's on-screen rectangle.
 */
package com.elvalia.photogameutil.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hit tests on views.
 */
public class ViewUtils {

    /** Whether the event's screen position falls inside the view's bounds on screen. */
    public static boolean isTouchInsideView(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        // Left and top edges count as inside, right and bottom do not: a 50x40 view at (100, 200)
        // accepts x from 100 to just under 150 and y from 200 to just under 240.
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }
}
