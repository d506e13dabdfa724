/*
 * Reads and stores purchased in-app items through InAppPurchasedDao and exposes them as RxJava
 * types.
 */
package com.elvalia.billinglib.datasource.purchased.inapps.local

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

internal class InAppPurchasedLocalDataSource(private val inAppPurchasedDao: InAppPurchasedDao) {

    fun getPurchasedItems() = inAppPurchasedDao.getInAppPurchasedItems()

    fun observePurchasedItems() = inAppPurchasedDao.getInAppPurchasedItemsFlowable()

    /**
     * Emits true when at least one stored item has exactly this productId, and false for an empty
     * list.
     */
    fun isItemPurchased(productId: String) = inAppPurchasedDao.getInAppPurchasedItems()
        .map { items -> items.filter { item -> item.productId == productId }.isNotEmpty() }

    fun insertItems(inAppPurchasedItems: List<InAppPurchasedEntity>) = Completable
        .create {
            // The insert runs only once the Completable is subscribed, and then on the io
            // scheduler.
            inAppPurchasedDao.insertInAppPurchasedItems(inAppPurchasedItems)
            it.onComplete()
        }
        .subscribeOn(Schedulers.io())
}
