/*
 * Wraps a Play Billing client for one subscription product and reports every outcome through a
 * single SubscriptionListener. As a lifecycle observer, it connects on ON_CREATE and disconnects
 * on ON_DESTROY, and the setup result arrives in onBillingSetupFinished. Callers then use
 * queryProductDetails to fill productDetailsMap, launchBillingFlow to buy the cheapest offer, or
 * queryPurchases to check existing subscriptions. Results from both purchase paths meet in
 * onPurchasesUpdated, which only acts while purchaseFlowActive is set. Errors are reported as one
 * int, made by adding a status code to the code of its BillingErrorSource.
 */
package jp.co.weltalin.android.ybackup.subscription

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import billing.BillingErrorSource
import billing.BillingStatusCode
import app.network.NetworkUtils

/**
 * The private constructor leaves getInstance as the only way to create one, so the whole process
 * shares a single instance.
 */
class SubscriptionLifecycle private constructor(private val application: Application) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {
    interface SubscriptionListener {
        fun onSetupFinished()
        fun onProductsLoaded()
        fun onNoProductsFound()
        fun onPurchaseCompleted(purchase: Purchase)
        fun onPurchasePending()
        fun onNoPurchasesFound()
        fun onPurchaseUnavailable()
        fun onBillingError(errorCode: Int)
        fun onNetworkUnavailable()
    }

    private val handler: Handler
    /**
     * Only one listener is held; a later setListener call replaces the earlier one, and while it
     * is null, events are silently dropped.
     */
    private var listener: SubscriptionListener? = null
    /**
     * Assigned in create(); any method that touches it before ON_CREATE throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Keyed by product id and refilled completely on each successful product query;
     * launchBillingFlow reads only the entry for SubscriptionProducts.getSubscriptionProductId().
     */
    private val productDetailsMap: HashMap<String, ProductDetails>
    /**
     * Set when launchBillingFlow succeeds or queryPurchases starts, and cleared by the next
     * onPurchasesUpdated; updates that arrive while it is false are ignored.
     */
    private var purchaseFlowActive: Boolean = false
    private val purchases: ArrayList<Purchase>

    init {
        // The post* helpers send listener calls through this main-looper handler, so they run on
        // the main thread whatever thread the billing client calls back on.
        handler = Handler(Looper.getMainLooper())
        productDetailsMap = HashMap()
        purchaseFlowActive = false
        purchases = ArrayList()
    }

    fun setListener(listener: SubscriptionListener) {
        this.listener = listener
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        if (!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * Walks every pricing phase of every offer and keeps the token of the offer that owns the
     * single lowest phase price; because the test is a strict <, the first offer seen wins a tie.
     * Example: offer A with phases [0, 500000000] and offer B with [480000000] gives A, because
     * A's 0 phase is the lowest.
     */
    private fun findLeastPricedOfferToken(offerDetailsList: List<ProductDetails.SubscriptionOfferDetails>?): String {
        val MAX_PRICE = Int.MAX_VALUE
        var leastPricedOfferToken = ""
        if (offerDetailsList.isNullOrEmpty()) {
            return leastPricedOfferToken
        }
        var leastPrice = MAX_PRICE

        offerDetailsList.forEach { offerDetails ->
            offerDetails.pricingPhases.pricingPhaseList.forEach { pricingPhase ->
                if (pricingPhase.priceAmountMicros < leastPrice) {
                    leastPrice = pricingPhase.priceAmountMicros.toInt()
                    leastPricedOfferToken = offerDetails.offerToken
                }
            }
        }

        return leastPricedOfferToken
    }

    /**
     * Returns OK when the flow starts; on any failure it returns the combined error code that was
     * also sent to onBillingError. The checks run in order: client ready, product details loaded,
     * offer token found, launch result.
     */
    fun launchBillingFlow(activity: Activity) : Int {
        if (!billingClient.isReady) {
            return postBillingError(BillingErrorSource.LAUNCH_BILLING_FLOW, BillingStatusCode.IS_NOT_READY)
        }

        val productDetails = productDetailsMap[SubscriptionProducts.getSubscriptionProductId()]
        if (productDetails == null) {
            return postBillingError(BillingErrorSource.LAUNCH_BILLING_FLOW, BillingStatusCode.NOT_FOUND_PRODUCT_DETAILS)
        }

        // This is null only when subscriptionOfferDetails itself is null.
        val selectedOfferToken = productDetails.subscriptionOfferDetails?.let { findLeastPricedOfferToken(it) }
        if (selectedOfferToken == null) {
            return postBillingError(BillingErrorSource.LAUNCH_BILLING_FLOW, BillingStatusCode.NOT_FOUND_OFFER_TOKEN)
        }

        val productDetailsParamsList =
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setOfferToken(selectedOfferToken)
                    .setProductDetails(productDetails)
                    .build()
            )

        val billingFlowParams = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        val result = billingClient.launchBillingFlow(activity, billingFlowParams)
        val code = result.responseCode

        if (code == BillingClient.BillingResponseCode.OK) {
            // Arms onPurchasesUpdated so that it handles the result Play sends back for this flow.
            purchaseFlowActive = true
        } else {
            return postBillingError(BillingErrorSource.LAUNCH_BILLING_FLOW, code)
        }

        return code
    }

    /**
     * The result comes back later through handleProductDetails, but readiness and network failures
     * are reported at once on the calling thread.
     */
    fun queryProductDetails() {
        if (!billingClient.isReady) {
            postBillingError(BillingErrorSource.QUERY_PRODUCT_DETAILS, BillingStatusCode.IS_NOT_READY)
            return
        }
        if (!NetworkUtils.isConnected(application.applicationContext)) {
            listener?.onNetworkUnavailable()
            return
        }

        val queryProductList =
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SubscriptionProducts.getSubscriptionProductId())
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )

        val builder = QueryProductDetailsParams.newBuilder()
            .setProductList(queryProductList)

        billingClient.queryProductDetailsAsync(builder.build()) { billingResult, productDetailsList ->
            handleProductDetails(billingResult, productDetailsList)
        }
    }

    /**
     * A failed query keeps the previous map, while a successful one clears it before refilling. An
     * OK result with no products therefore leaves the map empty, and launchBillingFlow will then
     * report NOT_FOUND_PRODUCT_DETAILS.
     */
    private fun handleProductDetails(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>?) {
        val code = billingResult.responseCode
        if (code != BillingClient.BillingResponseCode.OK) {
            postQueryError(code)
            return
        }

        productDetailsMap.clear()

        productDetailsList?.forEach { productDetails ->
            val productId = productDetails.productId
            productDetailsMap[productId] = productDetails
        }

        if (productDetailsMap.isEmpty()) {
            postNoProductsFound()
        } else {
            postProductsLoaded()
        }
    }

    /**
     * Unlike the post* helpers, this calls the listener directly on the current thread and returns
     * the sum, so launchBillingFlow can give its caller the same number the listener saw. Example:
     * status 7 with a source code of 1000 gives 1007.
     */
    private fun postBillingError(source: BillingErrorSource, code: Int) =
        (code + source.code)
            .also {
                listener?.onBillingError(it)
            }

    private fun postBillingError(source: BillingErrorSource, code: BillingStatusCode) =
        postBillingError(source, code.code)

    /**
     * Takes a raw response code from a failed setup, while postSetupError takes a
     * BillingStatusCode; both add the BILLING_SETUP source code.
     */
    private fun postSetupFailure(code: Int) {
        val error = BillingErrorSource.BILLING_SETUP
        handler.post {
            listener?.onBillingError(code + error.code)
        }
    }

    private fun postSetupSuccess() {
        handler.post {
            listener?.onSetupFinished()
        }
    }

    private fun postSetupError(code: BillingStatusCode) {
        val error = BillingErrorSource.BILLING_SETUP
        handler.post {
            listener?.onBillingError(code.code + error.code)
        }
    }

    private fun postProductsLoaded() {
        handler.post {
            listener?.onProductsLoaded()
        }
    }

    private fun postNoProductsFound() {
        handler.post {
            listener?.onNoProductsFound()
        }
    }

    private fun postPurchaseCompleted(purchase: Purchase) {
        handler.post {
            listener?.onPurchaseCompleted(purchase)
        }
    }

    private fun postNoPurchasesFound() {
        handler.post {
            listener?.onNoPurchasesFound()
        }
    }
    /**
     * An already-owned item and an already-acknowledged purchase both end in
     * onPurchaseUnavailable, so the listener cannot tell the two apart.
     */
    private fun postItemAlreadyOwned() {
        handler.post {
            listener?.onPurchaseUnavailable()
        }
    }
    private fun postQueryError(code: Int) {
        val error = BillingErrorSource.QUERY_PRODUCT_DETAILS

        handler.post {
            listener?.onBillingError(code + error.code)
        }
    }

    private fun postPurchaseError(code: Int) {
        val error = BillingErrorSource.PURCHASES_UPDATED

        handler.post {
            listener?.onBillingError(code + error.code)
        }
    }

    private fun postPurchasePending() {
        handler.post {
            listener?.onPurchasePending()
        }
    }

    private fun postPurchaseAlreadyAcknowledged() {
        handler.post {
            listener?.onPurchaseUnavailable()
        }
    }

    /**
     * Errors from this path are reported under the PURCHASES_UPDATED source, the same one used for
     * purchase-flow results.
     */
    fun queryPurchases() {
        if (!billingClient.isReady) {
            postBillingError(BillingErrorSource.PURCHASES_UPDATED, BillingStatusCode.IS_NOT_READY)
            return
        }

        if (!NetworkUtils.isConnected(application.applicationContext)) {
            listener?.onNetworkUnavailable()
            return
        }

        // This arms the gate so that the query result, passed on to onPurchasesUpdated, is handled
        // rather than dropped.
        purchaseFlowActive = true

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, purchases ->
            onPurchasesUpdated(billingResult, purchases)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only the first update after arming is handled, because the flag is cleared straight
        // away.
        if (!purchaseFlowActive) {
            return
        }
        purchaseFlowActive = false

        val code = billingResult.responseCode
        when (code) {
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                postItemAlreadyOwned()
            }
            // A cancelled flow produces no listener call at all.
            BillingClient.BillingResponseCode.USER_CANCELED -> {}
            BillingClient.BillingResponseCode.OK -> {
                // The stored list is replaced, not appended to, so it holds only the latest
                // result.
                this.purchases.clear()
                if (purchases != null) {
                    this.purchases.addAll(purchases)
                }
                if (this.purchases.isEmpty()) {
                    postNoPurchasesFound()
                } else {
                    // Each purchase gets one callback, so a listener may hear several. A purchase
                    // that is not auto-renewing counts as pending; an auto-renewing one that is
                    // acknowledged counts as unavailable; an auto-renewing one that is not yet
                    // acknowledged counts as completed.
                    this.purchases.forEach { purchase ->
                        if (!purchase.isAutoRenewing) {
                            postPurchasePending()
                        } else if (purchase.isAcknowledged) {
                            postPurchaseAlreadyAcknowledged()
                        } else {
                            postPurchaseCompleted(purchase)
                        }
                    }
                }
            }
            else -> {
                postPurchaseError(code)
            }
        }
    }

    /**
     * Every non-OK setup code is forwarded unchanged as the status part of the BILLING_SETUP error
     * sum.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val code = billingResult.responseCode
        if (code != BillingClient.BillingResponseCode.OK) {
            postSetupFailure(code)
            return
        }

        postSetupSuccess()
    }

    /**
     * A disconnect is reported as a setup error, and no reconnection is attempted here.
     */
    override fun onBillingServiceDisconnected() {
        postSetupError(BillingStatusCode.SERVICE_DISCONNECTED)
    }

    companion object {
        @Volatile
        private var instance: SubscriptionLifecycle? = null

        fun getInstance(application: Application): SubscriptionLifecycle {
            return instance ?: synchronized(this) {
                instance ?: SubscriptionLifecycle(application).also {
                    instance = it
                }
            }
        }
    }
}
