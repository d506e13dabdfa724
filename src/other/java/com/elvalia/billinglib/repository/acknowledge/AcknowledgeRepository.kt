/*
 * Acknowledges stored purchases that are not yet acknowledged and reports progress as a stream of
 * Resource values. In-app purchases are read from their local source and acknowledged remotely,
 * and subscriptions are handled the same way after them. The caller first sees a loading value,
 * then one success or error value, and then completion.
 */
package com.elvalia.billinglib.repository.acknowledge

import com.elvalia.billinglib.Resource
import com.elvalia.billinglib.datasource.acknowledge.AcknowledgeRemoteDataSource
import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppPurchasedLocalDataSource
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionPurchasedLocalDataSource

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class AcknowledgeRepository(
    private val acknowledgeRemoteDataSource: AcknowledgeRemoteDataSource,
    private val inAppPurchasedLocalDataSource: InAppPurchasedLocalDataSource,
    private val subscriptionPurchasedLocalDataSource: SubscriptionPurchasedLocalDataSource
) {
    /**
     * Loading is emitted at once on subscription. The two acknowledgement chains below are built
     * first and only run when they are subscribed at the end.
     */
    fun checkAcknowledges(): Observable<Resource<Unit>> {
        return Observable.create { emitter ->

            emitter.onNext(Resource.loading(Unit))

            // Each list from the local source is filtered to unacknowledged entries. An empty
            // result completes at once without any remote call. For example, three items with one
            // already acknowledged give two acknowledgeInAppProduct calls, and they may run
            // concurrently. One failing call fails the whole chain.
            val inAppPurchasedAcknowledgeCompletable = inAppPurchasedLocalDataSource.getPurchasedItems()
                .toObservable()
                .flatMapCompletable { purchasedEntities ->
                    purchasedEntities
                        .filter { !it.isAcknowledged }
                        .takeIf { it.isNotEmpty() }
                        ?.let { notAcknowledgedEntities ->
                            Observable.fromIterable(notAcknowledgedEntities).flatMapCompletable {
                                acknowledgeRemoteDataSource.acknowledgeInAppProduct(it)
                            }
                        } ?: run {
                        Completable.complete()
                    }

                }
                .subscribeOn(Schedulers.io())

            // Works the same way for subscriptions, using acknowledgeSubscriptionProduct for each
            // unacknowledged entry.
            val subscriptionPurchasedAcknowledgeCompletable = subscriptionPurchasedLocalDataSource.getPurchasedItems()
                .toObservable()
                .flatMapCompletable { purchasedEntities ->
                    purchasedEntities
                        .filter { !it.isAcknowledged }
                        .takeIf { it.isNotEmpty() }
                        ?.let { notAcknowledgedEntities ->
                            Observable.fromIterable(notAcknowledgedEntities).flatMapCompletable {
                                acknowledgeRemoteDataSource.acknowledgeSubscriptionProduct(it)
                            }
                        } ?: run {
                        Completable.complete()
                    }

                }
                .subscribeOn(Schedulers.io())

            // The subscription step starts only after the in-app step completes. If the in-app
            // step fails, subscriptions are skipped and the error is reported.
            inAppPurchasedAcknowledgeCompletable
                .andThen(Completable.defer { subscriptionPurchasedAcknowledgeCompletable })
                .subscribeOn(Schedulers.io()).subscribe({
                    // The check skips emitting when the downstream has already disposed.
                    if (!emitter.isDisposed) {
                        emitter.onNext(Resource.success(Unit))
                        emitter.onComplete()
                    }
                }, {
                    if (!emitter.isDisposed) {
                        // A failure is delivered as an error Resource holding the throwable, and
                        // the stream then completes normally instead of signalling onError.
                        emitter.onNext(Resource.error(Unit, it))
                        emitter.onComplete()
                    }
                })
        }
    }
}
