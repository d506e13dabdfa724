/*
 * Keeps a local store of in-app purchases filled from the remote billing source and exposes
 * queries against that store. Building the repository starts a subscription that turns each
 * successful remote purchase update into entities and inserts them locally. Reads go to the local
 * source. Starting a purchase flow and querying purchases go to the remote source.
 */
package com.elvalia.billinglib.repository.purchased.inapps

import android.app.Activity

import com.android.billingclient.api.SkuDetails
import com.elvalia.billinglib.PurchaseInfo
import com.elvalia.billinglib.Resource
import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppPurchasedEntity
import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppPurchasedLocalDataSource
import com.elvalia.billinglib.datasource.purchased.inapps.mapper.InAppPurchasedMapper
import com.elvalia.billinglib.datasource.purchased.inapps.remote.InAppPurchasedRemoteDataSource

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class InAppPurchasedRepository(
    private val inAppPurchasedRemoteDataSource: InAppPurchasedRemoteDataSource,
    private val inAppPurchasedLocalDataSource: InAppPurchasedLocalDataSource,
    private val inAppPurchasedMapper: InAppPurchasedMapper
) {
    /**
     * Holds the sync subscriptions added by observeInAppPurchases.
     */
    private val disposables = CompositeDisposable()

    init {
        // Sync begins as soon as the repository is constructed.
        observeInAppPurchases()
    }

    fun getPurchasedProducts(): Observable<List<InAppPurchasedEntity>> {
        return inAppPurchasedLocalDataSource.observePurchasedItems()
    }

    fun isPurchased(productId: String): Single<Boolean> = inAppPurchasedLocalDataSource.isItemPurchased(productId)

    /**
     * Updates that are not successful are dropped by the filter. The !! relies on successful
     * resources carrying non-null data. Each call adds another independent subscription, so
     * calling it again after init inserts every update twice.
     */
    fun observeInAppPurchases() {
        disposables.add(
            inAppPurchasedRemoteDataSource.observePurchases()
                .filter { it.isSuccess() }
                .map { inAppPurchasedMapper.mapToEntities(it.data!!) }
                .flatMapCompletable { inAppPurchasedLocalDataSource.insertItems(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
        )
    }

    /**
     * Only the subscription thread is set here, so the caller chooses the thread it observes on.
     */
    fun launchPurchaseFlow(activity: Activity, product: SkuDetails): Observable<Resource<PurchaseInfo>> {
        return inAppPurchasedRemoteDataSource.startPurchase(activity, product)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Returns the remote source's purchase query completable unchanged.
     */
    fun acknowledgePurchases(): Completable {
        return inAppPurchasedRemoteDataSource.queryPurchasesCompletable()
    }
}
