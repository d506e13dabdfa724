package com.elvalia.billinglib.repository.purchased.subscriptions

import android.app.Activity
import com.android.billingclient.api.SkuDetails
import com.elvalia.billinglib.PurchaseInfo
import com.elvalia.billinglib.Resource
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionPurchasedEntity
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionPurchasedLocalDataSource
import com.elvalia.billinglib.datasource.purchased.subscriptions.mapper.SubscriptionPurchaseMapper
import com.elvalia.billinglib.datasource.purchased.subscriptions.remote.SubscriptionPurchasedRemoteDataSource
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Repository class for subscriptions purchases.
 * @remoteDataSource data source that handles purchase operations.
 * @localDataSource data source that caching and provides purchases.
 * @mapper mapper object that converts purchase model to entity.
 */
class SubscriptionsPurchasedRepository(
    private val remoteDataSource: SubscriptionPurchasedRemoteDataSource,
    private val localDataSource: SubscriptionPurchasedLocalDataSource,
    private val mapper: SubscriptionPurchaseMapper
) {

    private val disposables = CompositeDisposable()

    init {
        // Starts copying remote purchases into the local store as soon as the repository is built,
        // so local observers get them without any extra call.
        observeSubscriptionPurchases()
    }

    fun getSubscriptionPurchases(): Flowable<List<SubscriptionPurchasedEntity>> {
        // Reads the local cache only. It is filled by the remote observation started in init.
        return localDataSource.observeSubscriptionPurchases()
    }

    fun hasAnySubscription(): Flowable<Boolean> {
        // Emits false for an empty list, and a new value on each local change.
        return localDataSource
            .observeSubscriptionPurchases()
            .map { it.isNotEmpty() }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Observes purchases from remote data source and add them to local data source.
     */
    private fun observeSubscriptionPurchases() {

        val disposable = remoteDataSource
            .observePurchases()
            .filter { it.isSuccess }
            .map { mapper.map(it.data!!) }
            .flatMapCompletable {
                localDataSource.insertSubscriptionPurchases(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()

        disposables.add(disposable)
    }

    /**
     * Starts Subscription purchase flow for given product.
     * @product product that will be purchased.
     */
    fun purchaseSubscription(activity: Activity, product: SkuDetails): Flowable<Resource<PurchaseInfo?>> {
        return remoteDataSource
            .purchaseSubscription(activity, product)
            .subscribeOn(Schedulers.io())
    }

    fun restorePurchases(): Completable {
        return remoteDataSource.queryPurchases()
    }
}
