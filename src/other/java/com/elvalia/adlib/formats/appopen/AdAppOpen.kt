/*
 * Loads and shows a single app-open ad, publishing two state flows: appOpenState follows loading
 * and showState records what each show attempt did. loadAd sends a request only when the mode is
 * on, ads are not blocked and the current state's canLoad allows it. The load callback attaches
 * the content and paid-event listeners and stores the ad with its load time. show displays a
 * loaded, unexpired ad; otherwise it reports NotAvailable and, for an expired ad, discards it and
 * reloads. After dismissal a reload runs 30 seconds later on the given scope, and a failed show
 * reloads at once. This class writes AdManager.lastAdShownTime, which the controller's frequency
 * cap reads.
 */
package com.elvalia.adlib.formats.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.elvalia.adlib.AdManager
import com.elvalia.adlib.AdRevenueTracker
import com.elvalia.adlib.R
import com.elvalia.adlib.model.AdAppOpenMode
import com.elvalia.adlib.model.AdConfig
import com.elvalia.adlib.networkName
import com.elvalia.errorreporterlib.ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class AdAppOpen(
  private val appContext: Context,
  private var adConfig: AdConfig,
  adScope: CoroutineScope,
  private val adBlockActivities: ArrayList<Class<out Activity>>
) {

  private val appOpenState =
    MutableStateFlow<AppOpenState>(AppOpenState.Idle)

  private val showState = MutableStateFlow<ShowState>(ShowState.Idle)

  /**
   * Revenue is tracked only while appOpenState still holds the Loaded ad; an event arriving after
   * the state has moved on is dropped.
   */
  private val paidEventListener =
    OnPaidEventListener { adValue ->
      (appOpenState.value as? AppOpenState.Loaded)?.ad?.let { ad ->
        AdRevenueTracker.trackPaidEvent(
          appContext,
          "app_open",
          ad.adUnitId,
          ad.responseInfo.networkName(),
          adValue
        )
      }
    }

  /**
   * Read-only views, so only this class changes either state.
   */
  val appOpenStateFlow = appOpenState.asStateFlow()

  val showStateFlow = showState.asStateFlow()

  private val fullScreenContentCallback = object : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
      super.onAdDismissedFullScreenContent()
      println("AdManager - AdAppOpen : onAdDismissedFullScreenContent")
      // The show time is also written on display, but this later write makes the frequency cap
      // count from when the user closed the ad.
      AdManager.lastAdShownTime = System.currentTimeMillis()
      showState.value = ShowState.Dismissed
      appOpenState.value = AppOpenState.Idle

      // The delayed reload dies with adScope if that scope is cancelled first.
      adScope.launch {
        delay(30_000)
        loadAd(appContext)
      }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
      super.onAdFailedToShowFullScreenContent(adError)
      showState.value = ShowState.Failed
      // The ad is used up: the state goes back to Idle and a fresh one loads.
      appOpenState.value = AppOpenState.Idle
      // Unlike dismissal, this reload starts at once with no delay.
      loadAd(appContext)
      ErrorReporter.report(
        Throwable("AdManager - AdAppOpen : ${adError.message}")
      )
    }

    override fun onAdShowedFullScreenContent() {
      super.onAdShowedFullScreenContent()
      println("AdManager - AdAppOpen : onAdShowedFullScreenContent")
      AdManager.lastAdShownTime = System.currentTimeMillis()
    }
  }

  private val loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(appOpenAd: AppOpenAd) {
      println("AdManager - AdAppOpen : onAdLoaded")
      // The listeners are attached before the ad is published in the state, so a show that follows
      // can never present an ad without them.
      appOpenAd.fullScreenContentCallback = fullScreenContentCallback
      appOpenAd.onPaidEventListener = paidEventListener
      appOpenState.value =
        AppOpenState.Loaded(
          loadTime = System.currentTimeMillis(),
          ad = appOpenAd
        )
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
      println("AdManager - AdAppOpen : onAdFailedToLoad")
      // Whether a later call retries from Failed depends on canLoad.
      appOpenState.value = AppOpenState.Failed
    }
  }

  fun loadAd(context: Context) {

    if (adConfig.appOpenMode == AdAppOpenMode.OFF.modeName) {
      appOpenState.value = AppOpenState.Disabled
      println("AdManager - AdAppOpen : AdAppOpenMode is off, so appOpen ads will not be loaded")
      return
    }

    if (AdManager.isAdBlocked(appContext)) {
      appOpenState.value = AppOpenState.Blocked
      return
    }

    // Keeps a second call from sending a duplicate request when the state does not allow a new
    // load.
    if (!appOpenState.value.canLoad()) return

    appOpenState.value = AppOpenState.Loading(System.currentTimeMillis())
    val adRequest = AdRequest.Builder().build()

    AppOpenAd.load(
      context,
      appContext.getString(R.string.bidding_app_open),
      adRequest,
      loadCallback
    )
  }

  fun show(activity: Activity) {
    if (adConfig.appOpenMode == AdAppOpenMode.OFF.modeName) {
      showState.value = ShowState.Disabled
      println("AdManager - AdAppOpen : AdAppOpenMode is off, so appOpen ads will not be showed")
      return
    }

    when {
      AdManager.isAdBlocked(appContext) -> {
        showState.value = ShowState.Blocked
        return
      }

      // Only the content callbacks move showState away from Showing, so a call while an ad is on
      // screen returns without effect.
      showState.value is ShowState.Showing -> return
    }

    // The match is on the exact class, so a subclass of a listed activity is not blocked.
    if (adBlockActivities.any { activityClass -> activity::class.java == activityClass }) {
      println("AdManager - AdAppOpen : (show) this activity can not show app-open-ad")
      showState.value = ShowState.Failed
      return
    }

    when (val state = appOpenState.value) {
      is AppOpenState.Loaded -> {
        when {
          state.isNotExpired() -> {
            // The show time is set before the ad is presented, so the frequency cap already
            // applies while it is on screen.
            AdManager.lastAdShownTime = System.currentTimeMillis()
            showState.value = ShowState.Showing
            state.ad?.let { ad ->
              AdManager.onAdShowing(ad.adUnitId, activity.javaClass.simpleName)
              ad.show(activity)
            }
          }

          else -> {
            // An expired ad is thrown away and a new load starts, but this call still shows
            // nothing.
            showState.value = ShowState.NotAvailable
            appOpenState.value = AppOpenState.Idle
            loadAd(appContext)
          }
        }
      }

      else -> showState.value = ShowState.NotAvailable
    }
  }
}
