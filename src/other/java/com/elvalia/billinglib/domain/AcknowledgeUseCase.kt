/*
 * Polls acknowledgeRepository.checkAcknowledges, resubscribing ten seconds after each completion,
 * until a response reports success; that response is the last one emitted.
 */
package com.elvalia.billinglib.domain

import com.elvalia.billinglib.Status
import com.elvalia.billinglib.repository.acknowledge.AcknowledgeRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class AcknowledgeUseCase(
    private val acknowledgeRepository: AcknowledgeRepository
) {
    var disposable: Disposable? = null

    fun checkAcknowledges() {
        // Each call first disposes any unfinished earlier poll, so only one poll runs at a time.
        if (disposable != null && disposable?.isDisposed != true) {
            disposable?.dispose()
        }

        // Re-check every 10 seconds until acknowledging succeeds
        disposable = acknowledgeRepository.checkAcknowledges()
            .repeatWhen { it.delay(10, TimeUnit.SECONDS) }
            .takeUntil { acknowledgeResponse ->
                acknowledgeResponse.isSuccessful
            }
            .subscribeOn(io.reactivex.schedulers.a.c()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                when (it.status) {
                    Status.SUCCESS -> {}
                    Status.ERROR -> {}
                    Status.LOADING -> {}
                }
            }, {})
    }
}
