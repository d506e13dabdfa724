/*
 * Exposes Play Billing one-time purchases as RxJava streams for a single screen-level owner.
 * queryPurchasesAsync pushes a loading value and then a success or error list into
 * purchasesSubject, which fetchInAppPurchases relays on the main thread. purchase() stores a fresh
 * purchaseSubject and selectedProduct and then launches the billing flow. The store's reply
 * reaches onPurchasesUpdated, and handlePurchaseUpdated turns it into a PurchaseInfo on that
 * subject, consuming a bought item before it reports success. Only the state from the latest
 * purchase() call is used, because each call replaces purchaseSubject and selectedProduct.
 */
package com.elvalia.billinglib.datasource.purchased.inapps.remote

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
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
import com.elvalia.billinglib.datasource.products.inapps.InAppProductDetailRemoteDataSource
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

internal class InAppPurchasedRemoteDataSource(
    private val billingClientProvider: BillingClientProvider,
    private val inAppProductDetailRemoteDataSource: InAppProductDetailRemoteDataSource
) :
    PurchasesUpdatedListener {

    /**
     * Subscription that launches the billing flow for the latest purchase() call; the next call
     * disposes it if it is still live.
     */
    private var purchaseDisposable: Disposable? = null

    /**
     * Null until the first purchase() call, so replies that arrive before then emit nothing
     * through the safe calls below.
     */
    private var purchaseSubject: PublishSubject<Resource<PurchaseInfo>>? = null

    /**
     * Its sku is compared with the first sku of each returned purchase to pick the one this flow
     * asked for.
     */
    private var selectedProduct: SkuDetails? = null
    /**
     * It is created empty, so subscribers get nothing until the first query runs. After that, each
     * new subscriber gets the latest list at once.
     */
    private val purchasesSubject = BehaviorSubject.create<Resource<List<Purchase>>>()

    /**
     * Holds the relay subscriptions made by fetchInAppPurchases.
     */
    private val disposables = CompositeDisposable()

    init {
        // Registering in init means the listener is in place before any purchase() can launch a
        // flow.
        billingClientProvider.addPurchaseUpdatedListener(this)
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // On OK the full in-app list is re-queried so purchasesSubject stays current. Every result,
        // a cancel or an owned item too, then goes to whichever purchase flow is active.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The Completable is started and not kept; its result reaches callers only through
            // purchasesSubject.
            queryPurchasesAsync().subscribe()
        }
        handlePurchaseUpdated(billingResult, purchases)
    }

    private fun consumePurchase(purchase: Purchase): Single<BillingResult> {
        // The Single always succeeds with the consume BillingResult, whatever its code, so the
        // caller must check responseCode itself.
        return Single.create { emitter ->
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClientProvider.billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                onConsumeResponse(emitter, billingResult)
            }
        }
    }

    private fun onConsumeResponse(
        emitter: SingleEmitter<BillingResult>,
        billingResult: BillingResult
    ) {
        emitter.onSuccess(billingResult)
    }

    fun fetchInAppPurchases(): Observable<Resource<List<Purchase>>> {
        // Each subscriber gets its own relay of purchasesSubject. The relay never completes, so it
        // lasts until the caller disposes.
        return Observable.create { emitter ->
            val subscription = purchasesSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    emitter.onNext(it)
                }
            disposables.add(subscription)
            // Removing it disposes it, once the caller disposes.
            emitter.setCancellable { disposables.remove(subscription) }
        }
    }

    /**
     * Each handled code emits one value and then completes purchaseSubject. Any later emission on
     * that completed subject is ignored. Codes not listed here emit nothing and leave the subject
     * open.
     */
    private fun handlePurchaseUpdated(billingResult: BillingResult?, purchases: List<Purchase>?) {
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
                // For example, if selectedProduct has sku "a" and the purchases have skus ["b"]
                // and ["a"], the second purchase is picked.
                val purchase = purchases?.firstOrNull {
                    it.skus.first() == selectedProduct?.sku
                }
                // A missing match or a state other than PURCHASED, such as pending, emits nothing,
                // so the caller keeps waiting.
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    consumePurchase(purchase)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { t1, _ ->
                            if (t1.responseCode == BillingClient.BillingResponseCode.OK) {
                                purchaseSubject?.onNext(
                                    Resource.success(
                                        PurchaseInfo(
                                            purchase,
                                            PurchaseResult.PURCHASED
                                        )
                                    )
                                )
                                purchaseSubject?.onComplete()
                            } else {
                                purchaseSubject?.onNext(
                                    Resource.error(
                                        PurchaseInfo(null, PurchaseResult.ERROR),
                                        IllegalStateException("Can not consume product")
                                    )
                                )
                                purchaseSubject?.onComplete()
                            }
                        }
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The PurchaseInfo may carry a null purchase when the list is null or nothing
                // matches the selected sku.
                purchaseSubject?.onNext(
                    Resource.error(
                        PurchaseInfo(
                            purchases?.firstOrNull {
                                it.skus.first() == selectedProduct?.sku
                            },
                            PurchaseResult.ALREADY_HAVE
                        ),
                        IllegalStateException("User already have.")
                    )
                )
                purchaseSubject?.onComplete()
            }
            else -> {
                //pass
            }
        }
    }

    private fun launchBillingFlow(activity: Activity, details: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(details)
            .build()
        billingClientProvider.billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    fun queryPurchasesAsync(): Completable {
        // Loading is always emitted first. The Completable then completes on both the ready path
        // and the not-ready path and never signals an error; every outcome is reported as a value
        // on purchasesSubject.
        return Completable.create { emitter ->
            purchasesSubject.onNext(Resource.loading(emptyList()))
            if (billingClientProvider.billingClient.isReady) {

                val inAppParams =
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                        .build()

                billingClientProvider.billingClient.queryPurchasesAsync(inAppParams) { billingResult, purchases ->
                    onPurchasesQueried(emitter, billingResult, purchases)
                }
            } else {
                // When the client is not connected, no query is made and the list falls back to
                // empty with ClientNotReadyError.
                purchasesSubject.onNext(
                    Resource.error(emptyList(), ClientNotReadyError())
                )
                emitter.onComplete()
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A failed query keeps the response code in the error message; for example, code 3 gives
     * "Billing client response code 3.".
     */
    private fun onPurchasesQueried(
        emitter: CompletableEmitter,
        billingResult: BillingResult,
        purchasesList: List<Purchase>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchasesSubject.onNext(Resource.success(purchasesList))
        } else {
            purchasesSubject.onNext(
                Resource.error(
                    emptyList(),
                    PurchaseLoadingError("Billing client response code ${billingResult.responseCode}.")
                )
            )
        }
        // Completion comes after the subject update, so anyone chained on the Completable sees the
        // new list already published.
        emitter.onComplete()
    }

    fun queryPurchasesCompletable(): Completable {
        // Returns the same Completable as queryPurchasesAsync, with no extra behaviour.
        return queryPurchasesAsync()
    }

    fun purchase(activity: Activity, product: SkuDetails): Observable<Resource<PurchaseInfo>> {
        // The earlier purchaseSubject is replaced without being completed, so its subscribers get
        // no further values.
        if (purchaseDisposable != null && !purchaseDisposable!!.isDisposed) {
            purchaseDisposable?.dispose()
        }

        purchaseSubject = PublishSubject.create<Resource<PurchaseInfo>>()
        selectedProduct = product

        // The wrapped Resource is always SUCCESS here, so the flow is launched on the main thread
        // after a scheduler hop.
        purchaseDisposable = Observable.just(Resource.success(product))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it.status) {
                    Status.SUCCESS -> {
                        launchBillingFlow(activity, it.data!!)
                    }
                    Status.ERROR -> {
                        purchaseSubject?.onNext(
                            Resource.error(
                                PurchaseInfo(null, PurchaseResult.ERROR),
                                it.error!!
                            )
                        )
                    }
                    Status.LOADING -> {
                        purchaseSubject?.onNext(
                            Resource.loading(PurchaseInfo(null, PurchaseResult.LOADING))
                        )
                    }
                }
            }

        // The result is a hot PublishSubject, so only values emitted after subscription are seen.
        // Because the launch is posted to the main thread, a caller that subscribes right away
        // will not miss the reply.
        return purchaseSubject!!
    }
}
