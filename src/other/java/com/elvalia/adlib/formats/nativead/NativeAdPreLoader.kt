/*
 * Watches the app's pro status on the IO dispatcher, starting from a Loading state; once the
 * status is true, it destroys any loaded native ad, emits AdsDisabled and cancels its own scope.
 */
package com.elvalia.adlib.formats.nativead

import android.content.Context
import com.elvalia.adlib.model.AdConfig
import com.elvalia.common_libs.ProUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeAdPreLoader(
    private val appContext: Context,
    private val adConfig: AdConfig
) {

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val adState = MutableStateFlow<AdState>(Loading)

    init {
        scope.launch {
            withContext(Dispatchers.IO) {
                // Null and false values are ignored; collectLatest drops a still-running handler
                // when a newer value arrives.
                ProUtils.isAppProAsFlow(appContext).collectLatest {
                    it?.let {
                        if (it) {
                            // Once the app is pro, release the preloaded ad and stop preloading
                            withContext(Dispatchers.Main) {
                                (adState.value.getAdResultFromState() as? AdResult.Loaded)?.nativeAd?.destroy()
                                adState.emit(AdsDisabled)
                            }
                            // Cancelling ends the collection, so later changes to pro status are
                            // never observed.
                            scope.cancel()
                        }
                    }
                }
            }
        }
    }
}
