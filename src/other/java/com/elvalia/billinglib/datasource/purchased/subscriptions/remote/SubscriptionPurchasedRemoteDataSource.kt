/*
 * Tracks the user's subscription purchases and runs the purchase flow for one subscription product
 * through the billing client. Purchase lists go into a shared BehaviorSubject, which
 * queryPurchases fills and observePurchases reads. purchaseSubscription creates a fresh
 * PublishSubject for each purchase, records the product sku and launches the billing flow. The
 * client later calls back into onPurchasesUpdated, which refreshes the purchase list and then
 * reports the outcome on that subject through processPurchaseResult.
 */
package com.elvalia.billinglib.datasource.purchased.subscriptions.remote

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.elvalia.billinglib.PurchaseInfo
import com.elvalia.billinglib.PurchaseResult
import com.elvalia.billinglib.Resource
import com.elvalia.billinglib.Status
import com.elvalia.billinglib.client.BillingClientProvider
import com.elvalia.billinglib.datasource.error.ClientNotReadyError
import com.elvalia.billinglib.datasource.error.PurchaseLoadingError
import com.elvalia.billinglib.datasource.products.subscriptions.SubscriptionProductDetailRemoteDataSource
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList

/**
 * subscription purchase data source for fetching subscriptions data and launching purchase flow.
 *
 * @param billingClientProvider                      Manages the billing client with {@link BillingClientProvider}.
 * @param subscriptionProductDetailRemoteDataSource  remote data source for subscription product details
 */
class SubscriptionPurchasedRemoteDataSource(
    private val billingClientProvider: BillingClientProvider,
    private val subscriptionProductDetailRemoteDataSource: SubscriptionProductDetailRemoteDataSource
) : PurchasesUpdatedListener {

    /**
     * Holds the subject of the most recent purchaseSubscription call, and processPurchaseResult
     * reports on it. It stays null until the first purchase, so until then the ?. calls emit
     * nothing.
     */
    private var purchaseSubject: PublishSubject<Resource<PurchaseInfo>>? = null

    /**
     * Keeps the latest purchase list, so each new observer from observePurchases receives the
     * current value at once.
     */
    private val purchasesSubject = BehaviorSubject.create<Resource<List<Purchase>>>()

    private var purchaseDisposable: Disposable? = null

    private val disposables = CompositeDisposable()

    /**
     * Holds the sku set by purchaseSubscription; processPurchaseResult uses it to find the
     * matching purchase in an update list.
     */
    private var productSku: String? = null

    init {
        // Registering here routes every purchase update from the client to onPurchasesUpdated for
        // the whole life of this object.
        billingClientProvider.addPurchaseUpdatedListener(this)
    }

    /*
    Private Methods
     */

    private fun processPurchaseResult(billingResult: BillingResult?, purchases: List<Purchase>?) {
        var currentPurchase: Purchase? = null
        // A null billingResult or any code not listed here ends the flow with an error.
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseSubject?.onNext(
                    Resource.error(
                        PurchaseInfo(null, PurchaseResult.CANCELLED),
                        IllegalStateException("User cancelled")
                    )
                )
                purchaseSubject?.onComplete()
            }

            BillingClient.BillingResponseCode.OK -> {
                // Only each purchase's first sku is compared: for purchases A with skus [x] and B
                // with skus [y], and productSku y, B is picked.
                currentPurchase = purchases?.firstOrNull { it.skus.first() == productSku }

                currentPurchase?.let {
                    purchaseSubject?.onNext(Resource.success(PurchaseInfo(currentPurchase, PurchaseResult.PURCHASED)))
                    purchaseSubject?.onComplete()
                }
            }

            // The matching owned purchase is attached when the list holds one; otherwise the info
            // carries null.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchaseSubject?.onNext(
                    Resource.error(PurchaseInfo(purchases?.firstOrNull { it.skus.first() == productSku }, PurchaseResult.ALREADY_HAVE),
                        IllegalStateException("User already have.")
                    )
                )
                purchaseSubject?.onComplete()
            }

            else -> {
                purchaseSubject?.onNext(
                    Resource.error(PurchaseInfo(null, PurchaseResult.ERROR),
                        IllegalStateException("Billing response code ${billingResult?.responseCode}.")
                    )
                )
                purchaseSubject?.onComplete()
            }
        }
    }

    private fun launchBillingFlow(activity: Activity, subManagedSubscriptionProduct: SkuDetails) {
        val purchaseParams = BillingFlowParams.newBuilder()
            .setSkuDetails(subManagedSubscriptionProduct)
            .build()

        billingClientProvider.getBillingClient().launchBillingFlow(activity, purchaseParams)
    }

    private fun queryPurchasesCompletable(): Completable = Completable.create {
        // Observers see LOADING with an empty list before any query result arrives.
        purchasesSubject.onNext(Resource.loading(ArrayList()))
        if (billingClientProvider.getBillingClient().isReady) {
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.SUBS)
                .build()

            // The callback runs asynchronously, so the Completable completes only after the result
            // or error has been pushed to purchasesSubject.
            billingClientProvider.getBillingClient().queryPurchasesAsync(queryPurchasesParams) { billingResultSubs, purchaseList ->
                if (billingResultSubs.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchasesSubject.onNext(Resource.success(purchaseList))
                } else {
                    purchasesSubject.onNext(
                        Resource.error(
                            ArrayList(), PurchaseLoadingError("Billing client response code " +
                                    "${billingResultSubs.responseCode}.")
                        )
                    )
                }
                it.onComplete()
            }
        } else {
            // When the client is not ready, no query is made; the failure is reported through
            // purchasesSubject, and the Completable still completes normally.
            purchasesSubject.onNext(Resource.error(ArrayList(), ClientNotReadyError()))
            it.onComplete()
        }
    }
        .subscribeOn(io.reactivex.schedulers.a.c())
        .observeOn(AndroidSchedulers.mainThread())


    /*
    Public Methods
     */

    /**
     * Receives purchase updates from google billing client
     * and refreshes the current purchases when the purchase succeeded or is already owned.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        // For a successful or already owned result, any returned purchases are published first,
        // then a full refresh starts, and then the purchase subject receives its outcome.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // A null or empty list does not replace the latest published purchases.
                if (list?.isNotEmpty() == true)
                    purchasesSubject.onNext(Resource.success(list))

                // The subscription is not kept, and its result arrives only through
                // purchasesSubject.
                queryPurchases().subscribe()

                /**
                 * Process result must be called from OnPurchasesUpdatedListener.
                 */
                processPurchaseResult(billingResult, list)
            }

            else -> processPurchaseResult(billingResult, list)
        }

    }

    /**
     * Fetches purchases
     *
     * @return user subscription info
     */
    fun observePurchases(): Observable<Resource<List<Purchase>>> {
        // Each call returns a new Observable that forwards from the shared subject, so several
        // callers can observe it independently.
        return Observable.create { emitter ->
            val subscription = purchasesSubject
                .subscribeOn(io.reactivex.schedulers.a.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    emitter.onNext(it)
                }
            // Every forwarding subscription is held in disposables until the caller disposes.
            disposables.add(subscription)
            // Removing it disposes it, once the caller disposes.
            emitter.setCancellable { disposables.remove(subscription) }
        }
    }

    /**
     * Purchase given subscription product.
     * @param activity to launch purchase flow.
     * @param product subscription product to purchase.
     * @return purchase info
     */
    fun purchaseSubscription(activity: Activity, product: SkuDetails): Observable<Resource<PurchaseInfo>> {
        // Dispose prev disposal: If one in progress
        if (purchaseDisposable != null && !purchaseDisposable!!.isDisposed) {
            // Disposing the previous launch subscription stops an older pending launch from
            // opening a billing flow.
            purchaseDisposable?.dispose()
        }

        // Replacing the subject means billing results from now on go only to this call's observer,
        // not to earlier callers.
        purchaseSubject = PublishSubject.create<Resource<PurchaseInfo>>()
        purchaseSubject!!.onNext(Resource.loading(PurchaseInfo(null, PurchaseResult.LOADING)))

        /**
         * set new selected sku details
         */
        productSku = product.sku

        // Wrapping the product in a success resource sends the launch through the main-thread
        // scheduler.
        val subscriptionObservable =
            Observable.just(Resource.success(product))
                .subscribeOn(io.reactivex.schedulers.a.c())
                .observeOn(AndroidSchedulers.mainThread())

        purchaseDisposable = subscriptionObservable.subscribe {
            when (it.status) {
                Status.SUCCESS -> {
                    // The flow's result does not come back here; the client delivers it later to
                    // onPurchasesUpdated.
                    launchBillingFlow(activity, it.data!!)
                }

                Status.ERROR -> {
                    purchaseSubject?.onNext(Resource.error(PurchaseInfo(null, PurchaseResult.ERROR),
                        it.exception!!))
                }

                Status.LOADING -> {
                    purchaseSubject?.onNext(Resource.loading(PurchaseInfo(null, PurchaseResult.LOADING)))
                }
            }
        }

        // A PublishSubject replays nothing, so the caller receives only events emitted after it
        // subscribes.
        return purchaseSubject as PublishSubject<Resource<PurchaseInfo>>
    }

    /**
     * fetch current purchases from google billing client. Current purchases means subscription products which user bought recent time
     *
     * @return returns onNext when get any purchases from billing client
     *          returns onComplete when purchases are fetched successfully from google billing client
     */
    fun queryPurchases(): Completable = queryPurchasesCompletable()

}
