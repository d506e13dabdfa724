/*
 * Watches activity and process lifecycles to detect two events for the ad gates: the app coming
 * back from the background, and a system dialog briefly covering an activity. A process-level stop
 * marks the state RECENTLY_BACKGROUND, and the next tracked resume clears it, blocks the next
 * interstitial and calls the foreground callback. A pause records the activity name. If that
 * activity resumes without a stop in between, systemDialogAppeared is set; a stop clears the
 * record instead. Billing and ad SDK activities are skipped by name prefix.
 */
package com.elvalia.adlib

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

class AdlibProcessAndActivityLifecycle(
  application: Application,
  private val appRecentlyForegrounded: (Activity) -> Unit
) : Application.ActivityLifecycleCallbacks,
  LifecycleObserver {

  private var activityState = ActivityState.STABLE
  /**
   * Empty means no tracked activity is paused and waiting to resume.
   */
  private var lastActivityName = ""

  // Activities whose class names start with these prefixes are not tracked.
  private val ignoredPackagePrefixes = arrayListOf(
    "com.android.billingclient",
    "com.google.android",
    "com.bytedance.sdk.openadsdk",
    "com.applovin."
  )

  /**
   * The process lifecycle sends ON_STOP only when the whole app leaves the foreground, not on each
   * switch between activities.
   */
  init {
    application.registerActivityLifecycleCallbacks(this)
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  override fun onActivityPaused(activity: Activity) {
    // canonicalName is null for anonymous and local classes, so such activities are never tracked.
    val activityName = activity.javaClass.canonicalName ?: return

    for (ignoredPackagePrefix in ignoredPackagePrefixes) {
      if (activityName.startsWith(ignoredPackagePrefix)) {
        return
      }
    }
    lastActivityName = activityName
  }

  override fun onActivityResumed(activity: Activity) {
    val activityName = activity.javaClass.canonicalName ?: return

    for (ignoredPackagePrefix in ignoredPackagePrefixes) {
      if (activityName.startsWith(ignoredPackagePrefix)) {
        // Returning from an ad or billing screen drops the background mark, so it never triggers
        // the foreground callback and also blocks the next interstitial.
        AdManager.canShowInterstitial = false
        activityState = ActivityState.STABLE
        return
      }
    }

    // The same activity resumed right after pausing, so a system dialog was shown over it.
    if (lastActivityName == activityName) {
      // Clearing the name keeps a later resume of the same activity from being counted as a second
      // dialog.
      lastActivityName = ""
      AdManager.systemDialogAppeared = true
    }

    // Only a resume after a process stop reaches the callback; any other tracked resume allows
    // interstitials again.
    if (activityState == ActivityState.RECENTLY_BACKGROUND) {
      activityState = ActivityState.STABLE
      AdManager.canShowInterstitial = false
      appRecentlyForegrounded(activity)
    } else {
      AdManager.canShowInterstitial = true
    }
  }

  override fun onActivityStopped(activity: Activity) {
    val activityName = activity.javaClass.canonicalName ?: return

    for (ignoredPackagePrefix in ignoredPackagePrefixes) {
      if (activityName.startsWith(ignoredPackagePrefix)) {
        return
      }
    }
    // A stop after the pause means the activity really left the screen rather than sitting under a
    // dialog, so the pending record and flag are dropped.
    if (lastActivityName == activityName) {
      lastActivityName = ""
      AdManager.systemDialogAppeared = false
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onAppBackgrounded() {
    activityState = ActivityState.RECENTLY_BACKGROUND
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityDestroyed(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
