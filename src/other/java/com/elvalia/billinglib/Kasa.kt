/*
 * Kasa is a single shared entry point for billing. It wires in-app, subscription and acknowledge
 * repositories over one PurchasedDatabase and BillingClientProvider instances, and exposes
 * purchase flows, product detail queries and purchased lists as Rx streams. Construction
 * immediately runs reload, which restores subscriptions, acknowledges purchases and pushes the
 * purchased state into the context. The subscriptions list is shared state: PurchaseDomain and the
 * free-trial preferences both depend on it, so setSubscriptions must be used to replace it.
 */
package com.elvalia.billinglib

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.SkuDetails
import com.elvalia.billinglib.client.BillingClientProvider
import com.elvalia.billinglib.datasource.acknowledge.AcknowledgeRemoteDataSource
import com.elvalia.billinglib.datasource.preferences.PreferencesDataSource
import com.elvalia.billinglib.datasource.products.inapps.InAppProductDetailRemoteDataSource
import com.elvalia.billinglib.datasource.products.subscriptions.SubscriptionProduct
import com.elvalia.billinglib.datasource.products.subscriptions.SubscriptionProductDetailRemoteDataSource
import com.elvalia.billinglib.datasource.products.subscriptions.SubscriptionType
import com.elvalia.billinglib.datasource.purchased.PurchasedDatabase
import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppPurchasedEntity
import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppPurchasedLocalDataSource
import com.elvalia.billinglib.datasource.purchased.inapps.mapper.InAppPurchasedMapper
import com.elvalia.billinglib.datasource.purchased.inapps.remote.InAppPurchasedRemoteDataSource
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionPurchasedEntity
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionPurchasedLocalDataSource
import com.elvalia.billinglib.datasource.purchased.subscriptions.mapper.SubscriptionsPurchasedMapper
import com.elvalia.billinglib.datasource.purchased.subscriptions.remote.SubscriptionPurchasedRemoteDataSource
import com.elvalia.billinglib.domain.AcknowledgeUseCase
import com.elvalia.billinglib.domain.PurchaseDomain
import com.elvalia.billinglib.repository.acknowledge.AcknowledgeRepository
import com.elvalia.billinglib.repository.products.inapps.InAppProductsRepository
import com.elvalia.billinglib.repository.products.subscriptions.SubscriptionProductsRepository
import com.elvalia.billinglib.repository.purchased.inapps.InAppPurchasedRepository
import com.elvalia.billinglib.repository.purchased.subscriptions.SubscriptionsPurchasedRepository
import com.elvalia.billinglib.utils.rx.RxUtils
import com.elvalia.common_libs.setLifetimePremiumState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The constructor is private, so instances come only from the companion get.
 */
class Kasa private constructor(private val context: Context) {

    /**
     * Collects every fire-and-forget subscription started by reload, acknowledgePurchases and
     * loadFreeTrialPreferences.
     */
    private val disposables = CompositeDisposable()

    /**
     * A mutable list that starts with four default products. The same list object is passed to
     * PurchaseDomain, and setSubscriptions refills it in place.
     */
    private val subscriptions = arrayListOf(
        SubscriptionProduct.firstProduct(), SubscriptionProduct.secondProduct(),
        SubscriptionProduct.thirdProduct(), SubscriptionProduct.fourthProduct()
    )

    private val purchasedDatabase = PurchasedDatabase.getInstance(context)

    private val inAppBillingClientProvider = BillingClientProvider.getInstance(context)

    /**
     * This local source is also handed to AcknowledgeRepository, so acknowledgement works on the
     * same stored in-app records that the purchased repository writes.
     */
    private val inAppPurchasedLocalDataSource =
        InAppPurchasedLocalDataSource(purchasedDatabase.inAppPurchasedDao())

    private val inAppProductsDataSource =
        InAppProductDetailRemoteDataSource(inAppBillingClientProvider)

    private val inAppPurchasedRemoteDataSource =
        InAppPurchasedRemoteDataSource(inAppBillingClientProvider, inAppProductsDataSource)

    private val inAppPurchasedRepository = InAppPurchasedRepository(
        inAppPurchasedRemoteDataSource,
        inAppPurchasedLocalDataSource,
        InAppPurchasedMapper()
    )

    private val inAppProductsRepository = InAppProductsRepository(inAppProductsDataSource)

    /**
     * Obtained through the same getInstance call as the in-app provider; whether both are one
     * object is decided by BillingClientProvider.
     */
    private val subscriptionBillingClientProvider = BillingClientProvider.getInstance(context)

    private val subscriptionPurchasedLocalDataSource =
        SubscriptionPurchasedLocalDataSource(purchasedDatabase.subscriptionPurchasedDao())

    private val subscriptionProductsDataSource =
        SubscriptionProductDetailRemoteDataSource(subscriptionBillingClientProvider)

    private val subscriptionPurchasedRemoteDataSource =
        SubscriptionPurchasedRemoteDataSource(
            subscriptionBillingClientProvider,
            subscriptionProductsDataSource
        )

    private val subscriptionsPurchasedRepository =
        SubscriptionsPurchasedRepository(
            subscriptionPurchasedRemoteDataSource,
            subscriptionPurchasedLocalDataSource,
            SubscriptionsPurchasedMapper()
        )

    /**
     * Gets the subscriptions list reference together with both purchased repositories, so it can
     * answer isPurchased across in-app and subscription records.
     */
    private val purchaseDomain = PurchaseDomain(
        subscriptions, inAppPurchasedRepository, subscriptionsPurchasedRepository
    )

    private val subscriptionProductsRepository =
        SubscriptionProductsRepository(subscriptionProductsDataSource)

    private val acknowledgeBillingClientProvider = BillingClientProvider.getInstance(context)

    private val acknowledgeDataSource = AcknowledgeRemoteDataSource(acknowledgeBillingClientProvider)

    /**
     * Reads both local data sources, so one acknowledge pass covers in-app and subscription
     * purchases.
     */
    private val acknowledgeRepository =
        AcknowledgeRepository(
            acknowledgeDataSource,
            inAppPurchasedLocalDataSource,
            subscriptionPurchasedLocalDataSource
        )

    private val acknowledgeUseCase = AcknowledgeUseCase(acknowledgeRepository)

    private val preferences = PreferencesDataSource(context)

    /**
     * Running reload here means the first get call starts background restore and acknowledge work.
     */
    init {
        reload()
    }

    /**
     * Connects the billing client for the given type, then starts the matching purchase flow. Each
     * emitted result is returned to the caller, and a PURCHASED result also triggers
     * acknowledgePurchases.
     */
    fun purchase(activity: Activity, product: SkuDetails, productType: ProductType): Observable<Resource<PurchaseInfo>> {

        return when(productType) {
            ProductType.IN_APP -> {
                inAppBillingClientProvider.connect()
                    .h {
                    }
                    .andThen(Observable.defer {
                        inAppPurchasedRepository
                            .launchPurchaseFlow(activity, product)
                            .doOnNext {
                                // data may be null on a non-data resource; the safe call then
                                // compares null with PURCHASED, which is false, and nothing is
                                // acknowledged.
                                if (it.data?.purchaseResult == PurchaseResult.PURCHASED) {
                                    acknowledgePurchases()
                                }
                            }
                    })
            }

            ProductType.SUBSCRIPTION -> {

                subscriptionBillingClientProvider
                    .connect()
                    .h {
                    }
                    .andThen(Observable.defer {
                        subscriptionsPurchasedRepository
                            .purchaseSubscription(activity, product)
                            .doOnNext {
                                if (it.data?.purchaseResult == PurchaseResult.PURCHASED) {
                                    // A successful subscription purchase also sets the lifetime
                                    // premium state to true before acknowledging.
                                    context.setLifetimePremiumState(true)
                                    acknowledgePurchases()
                                }
                            }
                    })
            }
        }
    }

    /**
     * Starts four independent jobs with no ordering between them: subscription restore, in-app
     * acknowledge, premium-state sync and the acknowledge use case. Each job's subscription is
     * added to disposables.
     */
    fun reload() {
        disposables.add(
            RxUtils.wrap(
                subscriptionBillingClientProvider.connect().andThen(
                    subscriptionsPurchasedRepository.restorePurchases()
                )
            ).subscribe()
        )

        disposables.add(
            RxUtils.wrap(
                inAppBillingClientProvider.connect().andThen(
                    inAppPurchasedRepository.acknowledgePurchases()
                )
            ).subscribe()
        )

        // Every value emitted by isProductPurchased is written into the context premium state on
        // the main thread.
        disposables.add(
            isProductPurchased("")
                .subscribeOn(Schedulers.c())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    context.setLifetimePremiumState(it)
                }
        )

        acknowledgePurchases()
    }

    /**
     * A sequential version of the first two reload jobs. Each step starts only after the previous
     * one completes, so an error in any step stops the rest. It does not update the premium state
     * or run the acknowledge use case.
     */
    fun getReloadCompletable(): Completable {

        return subscriptionBillingClientProvider.connect().andThen(
            subscriptionsPurchasedRepository.restorePurchases()
        ).andThen(
            inAppBillingClientProvider.connect()
        ).andThen(
            inAppPurchasedRepository.acknowledgePurchases()
        )
    }

    /**
     * Clears and refills the shared list, so callers holding the result of getSubscriptions see
     * the new products. The order matters: PurchaseDomain is updated first, and then the
     * free-trial preferences are reloaded from the new list.
     */
    fun setSubscriptions(appSubscriptions: List<SubscriptionProduct>) {
        subscriptions.clear()
        subscriptions.addAll(appSubscriptions)

        purchaseDomain.updateSubscriptions(appSubscriptions)
        loadFreeTrialPreferences()
    }

    /**
     * Connects the acknowledge client and runs checkAcknowledges only when the connection
     * completes.
     */
    fun acknowledgePurchases() {
        disposables.add(
            RxUtils.wrap(acknowledgeBillingClientProvider.connect())
                .subscribe {
                    acknowledgeUseCase.checkAcknowledges()
                }
        )
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    fun getSubscriptions(): List<SubscriptionProduct> = subscriptions

    fun getInAppSkuDetails(productIds: List<String>) =
        inAppProductsRepository.getSkuDetails(productIds)

    fun getInAppPurchased(): Observable<List<InAppPurchasedEntity>> {

        return inAppPurchasedRepository.getPurchasedProducts()
    }

    fun getSubscriptionPurchased(): Observable<List<SubscriptionPurchasedEntity>> {
        return subscriptionsPurchasedRepository.getSubscriptionPurchases()
    }

    fun getSubscriptionSkuDetails(productIds: List<String>): Observable<Resource<List<SkuDetails>>> {
        return subscriptionProductsRepository.getSkuDetails(productIds)
    }

    fun isProductPurchased(productId: String): Observable<Boolean> {

        return purchaseDomain.isPurchased(productId)
            .subscribeOn(Schedulers.c())
    }

    /**
     * Looks for the first YEARLY product. If none exists, the stored preferences are cleared.
     * Otherwise its SKU details are fetched and saved.
     */
    fun loadFreeTrialPreferences() {

        val yearlySubscription =
            getSubscriptions().firstOrNull { subscription ->

                subscription.type == SubscriptionType.YEARLY
            }

        if (yearlySubscription == null) {
            preferences.clear()
        }

        // Example: for a list of MONTHLY and YEARLY products, only the YEARLY productId is
        // queried. Unsuccessful resources are filtered out, so a failed lookup leaves the stored
        // preferences unchanged.
        yearlySubscription?.let { subscriptionProduct ->

            disposables.add(
                getSubscriptionSkuDetails(arrayListOf(subscriptionProduct.productId))
                    .filter {r ->

                        r.isSuccessful
                    }
                    .map {r ->

                        r.data
                    }
                    .map {

                        // The query holds one id, so the first element is the details for that
                        // yearly product.
                        it.first()
                    }
                    .subscribeOn(Schedulers.c())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { details ->

                        details?.let {

                            // Saved on the main thread after the lookup runs in the background.
                            preferences.save(details)
                        }
                    }
            )
        }
    }

    companion object {

        /**
         * Volatile makes an instance written inside the synchronized block visible to threads that
         * read it without locking.
         */
        @Volatile
        private var instance: Kasa? = null

        /**
         * Double-checked locking: the fast path returns the existing instance, and the second
         * check inside synchronized stops two concurrent first calls from both creating a Kasa.
         * The context passed on later calls is ignored.
         */
        fun get(context: Context): Kasa {

            return instance ?: synchronized(this) {
                instance ?: Kasa(context).also { instance = it }
            }
        }
    }
}
