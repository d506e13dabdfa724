/*
 * Sends a parameterless invite_reward event through Firebase Analytics, using the application
 * instance as the context.
 */
package com.elvalia.crossstitch.manager;

import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events of the invite program.
 */
public class InviteEvents {

    public static void logInviteReward() {
        FirebaseAnalytics.getInstance(CrossStitchApplication.getInstance()).logEvent("invite_reward", null);
    }
}
