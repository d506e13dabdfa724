/*
 * Wraps a Play Billing client that starts connecting as soon as the provider is built. Connection
 * state is published through a BehaviorSubject, and failed or lost connections are retried after a
 * delay that doubles each time, up to 15 minutes. Purchase updates from the client are forwarded
 * to every registered listener, and connect() gives a Completable that finishes once the state
 * reaches CONNECTED.
 */
package com.elvalia.billinglib.client

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BillingClientProvider private constructor(context: Context) : BillingClientStateListener,
    PurchasesUpdatedListener {
    /**
     * The provider registers itself as the purchases listener, so every purchase update from this
     * client arrives in onPurchasesUpdated.
     */
    val billingClient: BillingClient = BillingClient
        .newBuilder(context.applicationContext)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .setListener(this)
        .build()

    private var retryJob: Job? = null // should be only one
    private val purchaseListeners = ArrayList<PurchasesUpdatedListener>()
    /**
     * A BehaviorSubject replays its latest state to new subscribers, so connect() still completes
     * when setup finished before it was called.
     */
    private val connectionStateSubject = BehaviorSubject.create<ClientConnectionState>()

    init {
        // Property initializers and init blocks run in declaration order, so this runs before
        // retryDelay is assigned; startConnection does not read retryDelay.
        startConnection()
    }

    /**
     * Retries wait 1s, 2s, 4s and so on up to 512s; from the eleventh retry on, 1024s exceeds the
     * cap, so each wait is 15 minutes.
     */
    private var retryDelay: Duration = 1.seconds

    fun addPurchaseUpdatedListener(subscriber: PurchasesUpdatedListener) {
        purchaseListeners.add(subscriber)
    }

    fun connect(): Completable {
        // Completes on the first CONNECTED value, including a replayed one, and never signals an
        // error, so it stays pending while the client never connects.
        return Completable.create { emitter ->
            connectionStateSubject
                .filter { it == ClientConnectionState.CONNECTED }
                .subscribeOn(Schedulers.io())
                .subscribe {
                    emitter.onComplete()
                }
        }
    }

    companion object {
        fun getInstance(context: Context): BillingClientProvider {
            // Each call builds a new provider, which starts its own connection.
            return BillingClientProvider(context)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Listeners are called in the order they were added, and purchases may be null.
        purchaseListeners.forEach {
            it.onPurchasesUpdated(billingResult, purchases)
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        val state: ClientConnectionState = when (result.responseCode) {
            BillingResponseCode.OK -> ClientConnectionState.CONNECTED
            BillingResponseCode.BILLING_UNAVAILABLE -> ClientConnectionState.SERVICE_UNAVAILABLE
            BillingResponseCode.SERVICE_DISCONNECTED -> ClientConnectionState.DISCONNECTED
            else -> ClientConnectionState.ERROR
        }
        connectionStateSubject.onNext(state)
        // Every result other than OK schedules another attempt, including BILLING_UNAVAILABLE.
        if (state != ClientConnectionState.CONNECTED) {
            scheduleRetryConnection()
        }
    }

    override fun onBillingServiceDisconnected() {
        connectionStateSubject.onNext(ClientConnectionState.DISCONNECTED)
        scheduleRetryConnection()
    }

    private fun startConnection() {
        connectionStateSubject.onNext(ClientConnectionState.CONNECTING)
        billingClient.startConnection(this)
    }

    private fun scheduleRetryConnection() {
        // a retry is already scheduled
        if (retryJob?.isActive == true) {
            return
        }

        retryJob = GlobalScope.launch {
            val milis = minOf(retryDelay, 15.minutes)
            delay(milis)

            startConnection()
            // The delay doubles only after the new attempt has started, so the next failure waits
            // twice as long.
            retryDelay *= 2
        }
    }
}
