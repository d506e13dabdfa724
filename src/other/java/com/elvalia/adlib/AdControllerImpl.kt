/*
 * Shows app-open ads when the app returns to the foreground and gates interstitial ads through one
 * controller. At construction it copies the chosen mode names into a single AdConfig and checks
 * that bidding ad unit strings exist for the enabled app-open and rewarded modes. It then
 * registers a lifecycle listener whose foreground callback drives the app-open ad. The foreground
 * callback and showInterstitial pass the same early-return gates in order: a pending system-dialog
 * flag, the ad-block check and the frequency cap. These read flags on AdManager that
 * AdlibProcessAndActivityLifecycle sets as activities resume.
 */
package com.elvalia.adlib

import android.app.Activity
import android.app.Application
import com.google.android.gms.ads.FullScreenContentCallback
import com.elvalia.adlib.formats.appopen.AdAppOpen
import com.elvalia.adlib.formats.inter.InterstitialAd
import com.elvalia.adlib.formats.nativead.NativeAdPreLoader
import com.elvalia.adlib.formats.rewarded.RewardedAd
import com.elvalia.adlib.model.AdAppOpenMode
import com.elvalia.adlib.model.AdBannerMode
import com.elvalia.adlib.model.AdConfig
import com.elvalia.adlib.model.AdInterstitialMode
import com.elvalia.adlib.model.AdNativeMode
import com.elvalia.adlib.model.AdRewardedInterstitialMode
import com.elvalia.common_libs.CommonLibs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.math.max

class AdControllerImpl(
  private val application: Application,
  appOpenMode: AdAppOpenMode,
  interstitialMode: AdInterstitialMode,
  rewardedInterOpenMode: AdRewardedInterstitialMode,
  nativeMode: AdNativeMode,
  bannerMode: AdBannerMode,
  adBlockActivities: ArrayList<Class<out Activity>>,
) : AdController {

  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the others; AdAppOpen uses this
   * scope for its delayed reloads on the main thread.
   */
  private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val uiScope = CoroutineScope(Dispatchers.IO)

    /**
     * Modes are kept as name strings, so getBannerMode must turn the stored name back into an enum
     * constant.
     */
    private val adConfig = AdConfig().apply {
    this.interstitialMode = interstitialMode.modeName
    this.rewardedInterstitialMode = rewardedInterOpenMode.modeName
    this.appOpenMode = appOpenMode.modeName
    this.nativeMode = nativeMode.modeName
    this.bannerMode = bannerMode.modeName
  }

  /**
   * Built on first use, so no interstitial object exists until showInterstitial passes every gate.
   */
  private val interstitialAd by lazy {
    InterstitialAd(application, adConfig, adBlockActivities)
  }

  private val appOpenAd by lazy {
    AdAppOpen(application, adConfig, appScope, adBlockActivities)
  }

  private val rewardedAd by lazy { RewardedAd(application, adConfig) }

  private val nativeAdPreLoader by lazy {
    NativeAdPreLoader(application, adConfig)
  }

  init {
    // check throws IllegalStateException with the message when the condition is false; an OFF mode
    // passes without reading the resource, while any other mode needs a non-blank unit id.
    check(
      if (adConfig.appOpenMode == AdAppOpenMode.OFF.modeName) true else {
        application.getString(R.string.bidding_app_open).isNotBlank()
      }
    ) { APP_OPEN_CHECK_MESSAGE }

    check(
      if (adConfig.rewardedInterstitialMode == AdRewardedInterstitialMode.OFF.modeName) true else {
        application.getString(R.string.bidding_rewarded).isNotBlank()
      }
    ) { REWARDED_CHECK_MESSAGE }

    // The instance is not stored; the registrations made in its own init keep it reachable and
    // receiving events.
    AdlibProcessAndActivityLifecycle(application) { activity: Activity ->
      when {
        // The dialog flag is cleared before the later checks run, so one dialog suppresses exactly
        // one foreground show even if the ad would have been blocked anyway.
        AdManager.systemDialogAppeared -> {
          AdManager.systemDialogAppeared = false
          println("AdManager - AdController systemDialogAppeared")
          return@AdlibProcessAndActivityLifecycle
        }

        AdManager.isAdBlocked(application) -> {
          return@AdlibProcessAndActivityLifecycle
        }

        !isFrequencyAllowed() -> {
          println("AdManager - AdController too frequent ad")
          return@AdlibProcessAndActivityLifecycle
        }

        else -> appOpenAd.show(activity)
      }
    }
  }

  // The frequency cap is given in seconds and is at least one second.
  private fun isFrequencyAllowed (): Boolean {
    // Example: a cap of 0 becomes max(1, 0) = 1 second = 1000 ms, and a cap of 30 becomes 30000
    // ms; with the last ad 45000 ms ago, 30000 <= 45000 allows it.
    val currentTimeMillis = System.currentTimeMillis()
    val mFrequencyCap = max(1L, AdManager.getFrequencyCapSeconds(application)) * 1000
    return mFrequencyCap <= (currentTimeMillis - AdManager.lastAdShownTime)
  }

  override fun showInterstitial(activity: Activity, callback: FullScreenContentCallback?) {
    // Returning here leaves canShowInterstitial and systemDialogAppeared untouched for the next
    // call.
    if (CommonLibs.isInterstitialDisabled()) {
      return
    }

    when {
      // The flag is false right after a return from background; resetting it means only the first
      // interstitial request after foregrounding is skipped.
      !AdManager.canShowInterstitial -> {
        AdManager.canShowInterstitial = true
        println("AdManager - AdController not show inter ad since app recently foregrounded")
        return
      }
      AdManager.systemDialogAppeared -> {
        AdManager.systemDialogAppeared = false
        println("AdManager - AdController systemDialogAppeared")
        return
      }
      AdManager.isAdBlocked(application) -> {
        return
      }
      !isFrequencyAllowed() -> {
        println("AdManager - AdController too frequent ad")
        return
      }
    }

    interstitialAd.loadAd(application)
    interstitialAd.show(activity, callback)
  }

  /**
   * valueOf throws IllegalArgumentException if the stored name is not a constant name of
   * AdBannerMode.
   */
  override fun getBannerMode(): AdBannerMode = AdBannerMode.valueOf(adConfig.bannerMode)

  companion object {
    private const val APP_OPEN_CHECK_MESSAGE =
      "bidding_app_open string resource can not be empty"
    private const val REWARDED_CHECK_MESSAGE =
      "bidding_rewarded string resource can not be empty"
  }
}
