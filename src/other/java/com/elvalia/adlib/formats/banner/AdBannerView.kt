/*
 * A FrameLayout that shows an anchored adaptive banner unless the banner mode is OFF or the app is
 * ad-free. In that case, construction computes the ad size from the screen width in dp, attaches a
 * one-shot layout listener that fixes the view height to the ad height, and loads an ad. Each
 * loadAd call discards the previous AdView and builds a fresh one whose paid events go to the
 * revenue tracker. A background coroutine watches the pro status and calls destroy on the main
 * thread once it reports true.
 */
package com.elvalia.adlib.formats.banner

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.elvalia.adlib.AdBannerModeProvider
import com.elvalia.adlib.AdManager
import com.elvalia.adlib.AdRevenueTracker
import com.elvalia.adlib.AdlibLayouts
import com.elvalia.adlib.AdlibStrings
import com.elvalia.adlib.model.AdBannerMode
import com.elvalia.adlib.toParams
import com.elvalia.android_core.extensions.screenDensity
import com.elvalia.android_core.extensions.screenWidthPx
import com.elvalia.android_core.extensions.showView
import com.elvalia.android_core.extensions.updateLayout
import com.elvalia.common_libs.AppProStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdBannerView @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle) {

    private val appContext = context.applicationContext
    /**
     * Read once at construction, so later mode changes do not affect an existing banner.
     */
    private val adBannerMode = AdBannerModeProvider.currentMode()
    /**
     * Set only in the enabled branch of init; loadAd and updateLayoutHeight read it, so calling
     * them on a banner whose init skipped that branch throws UninitializedPropertyAccessException.
     */
    private lateinit var adSize: AdSize

    private var globalLayoutListener: OnGlobalLayoutListener? = null
    private var loadJob: Job? = null

    private var adView: AdView? = null
    private val handler = Handler()
    private lateinit var reloadRunnable: Runnable

    private class EmptyAdListener : AdListener()

    /**
     * On load it makes the banner visible; on failure it only logs, so the view keeps its current
     * visibility.
     */
    private class BannerAdListener(private val view: AdBannerView) : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            Log.e("AdManager - AdBannerView", "onAdFailedToLoad $error")
        }

        override fun onAdImpression() {
            super.onAdImpression()
        }

        override fun onAdLoaded() {
            Log.e("AdManager - AdBannerView", "onAdLoaded")
            showView(view)
        }
    }

    /**
     * The empty listeners are swapped onto an AdView before it is destroyed, so callbacks arriving
     * afterwards do nothing.
     */
    private val emptyAdListener: AdListener by lazy { EmptyAdListener() }
    private val adListener: AdListener by lazy { BannerAdListener(this) }
    private val emptyPaidEventListener: OnPaidEventListener by lazy { OnPaidEventListener { /* Nothing to do */ } }
    private val paidEventListener: OnPaidEventListener by lazy {
        // Reads the current adView at event time; if it is already null, the event is dropped.
        OnPaidEventListener { adValue: AdValue ->
            adView?.let { adView ->
                AdRevenueTracker.trackPaidEvent(
                    appContext, "banner", adView.adUnitId, adView.responseInfo.toParams(), adValue
                )
            }
        }
    }

    init {
        inflate(getContext(), AdlibLayouts.adlib_layout_ad_banner, this)

        if (adBannerMode != AdBannerMode.OFF && !AdManager.isAdFree(appContext)) {
            // Sizes the view to the ad height once it has been laid out
            globalLayoutListener = OnGlobalLayoutListener {
                // updateLayoutHeight unregisters this listener, so the height is set only on the
                // first layout pass.
                updateLayoutHeight(this)
            }
            loadJob?.cancel()
            loadJob = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
                AppProStatus.isAppProAsFlow(appContext).collect { isAppPro: Boolean ->
                    if (isAppPro == true) {
                        withContext(Dispatchers.Main) {
                            this@AdBannerView.destroy()
                        }
                    }
                }
            }

            val widthPixels = screenWidthPx(context)
            val density = screenDensity(context)
            // Converts pixels to dp, which the adaptive size expects; for example, 1080 px at
            // density 2.625 gives 411 dp.
            val adWidth = (widthPixels / density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(appContext, adWidth)
            viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)

            loadAd()

            reloadRunnable = Runnable { reloadAd(this@AdBannerView) }
        }
    }

    private fun updateLayoutHeight(view: AdBannerView) {
        globalLayoutListener?.let { viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        globalLayoutListener = null
        // Needs layoutParams to be non-null, which holds once the view has a parent and has been
        // laid out.
        val height = adSize.getHeightInPixels(view.appContext)
        val layoutParams = view.layoutParams
        layoutParams.height = height
        view.layoutParams = layoutParams
        view.updateLayout()
    }

    private fun reloadAd(view: AdBannerView) {
        view.loadAd()
    }

    /**
     * Listeners are replaced before destroy so the old ad cannot report load or revenue events for
     * a banner that has moved on.
     */
    private fun destroyAdView() {
        adView?.removeAllViews()
        adView?.adListener = emptyAdListener
        adView?.onPaidEventListener = emptyPaidEventListener
        adView?.destroy()
        adView = null
    }

    fun loadAd() {
        destroyAdView()

        val adUnitId = appContext.getString(AdlibStrings.bidding_banner)
        // With an empty unit id, the old AdView has already been destroyed and no new one is
        // created.
        if (adUnitId.isEmpty()) {
            return
        }

        adView = AdView(appContext).apply {
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
            setAdSize(this@AdBannerView.adSize)
            adListener = this@AdBannerView.adListener
            onPaidEventListener = paidEventListener
            setAdUnitId(adUnitId)
        }

        // Clears the inflated layout and any earlier AdView so the container holds only the new
        // ad.
        removeAllViews()
        addView(adView)

        val adBuilder = AdRequest.Builder().build()
        adView?.loadAd(adBuilder)
    }


    /**
     * Also called from the pro-status collector on the main thread. It cancels handler callbacks
     * and the watcher job, then frees the ad.
     */
    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        loadJob?.cancel()
        destroyAdView()
        removeAllViews()
        updateLayout()
        globalLayoutListener?.let { viewTreeObserver?.removeOnGlobalLayoutListener(it) }
    }
}
