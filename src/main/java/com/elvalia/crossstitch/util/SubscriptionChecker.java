/*
 * Chooses how the subscription is presented from the smallest screen width, with 600dp splitting
 * phones from tablets.
 */
package com.elvalia.crossstitch.util;

import android.content.Context;

/**
 * Picks how the subscription is offered: the in-place SubscriptionDialog or the full-screen
 * SubscribeActivity. A phone shows the dialog in portrait only; a tablet shows it in any
 * orientation.
 */
public class SubscriptionChecker {

    public static boolean shouldShowDialogInPortrait(Context context) {
        // smallestScreenWidthDp does not change on rotation, so a 360x640dp phone yields 360 and
        // true in both orientations; shouldShowDialog inverts this and is true from 600dp up.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean shouldShowDialog(Context context) {
        return !shouldShowDialogInPortrait(context);
    }
}
