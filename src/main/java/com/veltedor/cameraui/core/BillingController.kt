/*
 * Tracks one in-app product through Play Billing: it caches owned purchases and product details,
 * acknowledges purchases and runs the purchase flow. Setup goes init, then onBillingSetupFinished,
 * then updatePurchasesAndSku, and that refresh reruns after every purchase update. update() either
 * refreshes or reconnects. featurePack1Purchase needs product details cached by an earlier
 * refresh; it stores a callback that onPurchasesUpdated or purchaseError later invokes and clears.
 * With in-app purchases disabled in config, no connection is made, refreshes do nothing and the
 * product reads as not purchased.
 */
package com.veltedor.cameraui.core

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.veltedor.cameraui.App

class BillingController(val context: Context) : PurchasesUpdatedListener,
    BillingClientStateListener {

    companion object {
        fun instance(context: Context): BillingController {
            // Returns the shared instance held by App; a cast failure throws if the application
            // context is not App.
            return (context.applicationContext as App).billingController()
        }
        private const val FEATURE_PACK1_ID = "photo_to_pdf_ext_features_pack_1"
    }

    /**
     * Snapshot from the last successful query; each query replaces it rather than merging.
     */
    private var purchases = listOf<Purchase>()
    private var skuDetails = listOf<SkuDetails>()

    /**
     * Read once at construction, so this instance keeps the value it saw then.
     */
    private val billingEnabled = ConfigController.instance(context).enabledInApp()
    /**
     * Built on first access; registering this object as listener routes purchase results to
     * onPurchasesUpdated.
     */
    private val billingClient by lazy {
        BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this@BillingController)
            .build()
    }

    fun init() {
        if (billingEnabled)
            // The connection result arrives asynchronously in onBillingSetupFinished.
            billingClient.startConnection(this)
    }

    fun update() {
        if (billingClient.isReady)
            updatePurchasesAndSku()
        else init()
    }

    /**
     * Nothing reconnects here; a later update() reconnects when the client is not ready.
     */
    override fun onBillingServiceDisconnected() {}

    override fun onBillingSetupFinished(result: BillingResult) {
        updatePurchasesAndSku()
    }

    private fun updatePurchasesAndSku() {
        if (!billingEnabled)
            return

        // This query returns synchronously; a null list leaves the previous cache in place.
        billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList?.let {
            // Adding an empty list yields a new list, so the cache is not the list object handed
            // back by the library.
            purchases = it + emptyList()
            purchases.filter { !it.isAcknowledged }
                .forEach(::acknowledge)
        }

        val skuList = arrayListOf(FEATURE_PACK1_ID)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        // Details arrive asynchronously, so a purchase started before this returns finds no
        // details and fails.
        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    result: BillingResult,
                    list: MutableList<SkuDetails>?
                ) {
                    // A failed query keeps the previously cached details.
                    if (result.responseCode == BillingResponseCode.OK && list != null) {
                        skuDetails = list
                    }
                }
            })
    }

    override fun onPurchasesUpdated(result: BillingResult?, list: MutableList<Purchase>?) {
        // Null on an error result, a missing list or no matching product; otherwise the feature
        // pack purchase after its state is handled.
        val currentPurchase =
            if (result == null || list == null || result.responseCode != BillingResponseCode.OK)
                null
            else
                list.find { it.sku == FEATURE_PACK1_ID }?.apply {
                    when (purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            listener?.invoke(true)
                            // Cleared right after reporting success so the check below cannot also
                            // report false to it.
                            listener = null
                            if (!isAcknowledged)
                                acknowledge(this)
                        }
                        else -> purchaseError()
                    }
                }

        // Reports false when no matching purchased item came back, including cancelled or failed
        // flows.
        if (currentPurchase == null ||
            currentPurchase.purchaseState != Purchase.PurchaseState.PURCHASED
        )
            purchaseError()

        // Re-reading purchases makes featurePack1IsPurchased reflect the new state.
        updatePurchasesAndSku()
    }

    private fun acknowledge(purchase: Purchase) {
        billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build(),
            AcknowledgePurchaseResponseListener {}
        )
    }

    fun featurePack1IsPurchased() = purchased(FEATURE_PACK1_ID)

    /**
     * Reads only the cache, so it returns false until a refresh has loaded purchases.
     */
    private fun purchased(sku: String): Boolean {
        if (!billingEnabled)
            return false

        val purchase = purchases.find { it.sku == sku }
        return purchase != null &&
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }

    /**
     * Holds at most one pending callback; a new purchase call replaces it without invoking the old
     * one.
     */
    private var listener: ((Boolean) -> Unit)? = null

    fun featurePack1Purchase(
        activity: Activity,
        listener: (Boolean) -> Unit
    ) {
        // Stored before launching so onPurchasesUpdated can report to it.
        this.listener = listener
        val skuDetails = skuDetails.find { it.sku == FEATURE_PACK1_ID }

        if (skuDetails != null) {
            val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()

            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
            if (billingResult.responseCode != BillingResponseCode.OK) {
                purchaseError()
            }
        } else {
            // Without cached details (not loaded yet, a failed query or billing disabled) the
            // purchase fails at once with false.
            purchaseError()
        }
    }

    private fun purchaseError() {
        listener?.invoke(false)
        listener = null
    }

    /**
     * Accessing billingClient here builds the client even when billing is disabled, though it is
     * never connected then.
     */
    fun ready() = billingClient.isReady
}
