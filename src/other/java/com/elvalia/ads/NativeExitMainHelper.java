/*
 * Lifecycle observer bound to one activity: on each resume it asks AdEligibilityChecker about that
 * activity and, when the check returns false, calls AdLauncher.show with the activity and -1.
 */
package com.elvalia.ads;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.elvalia.eligibility.AdEligibilityChecker;
import com.elvalia.adlib.AdLauncher;

public class NativeExitMainHelper implements LifecycleObserver {
    private AppCompatActivity activity;

    public NativeExitMainHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        if (!AdEligibilityChecker.isEligible(activity)) {
            AdLauncher.show(activity, -1);
        }
    }
}
