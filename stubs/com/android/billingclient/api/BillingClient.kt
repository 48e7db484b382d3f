// Stand-in for Google Play Billing 3.x (not served by Maven Central): the BillingClient that
// BillingController uses. There is no Play Store behind it, so it answers as for a user who has paid
// for nothing: it connects (OK), reports no purchases, knows SKU details for every SKU asked for, and
// a purchase flow ends with USER_CANCELED delivered to the PurchasesUpdatedListener. Only a test's
// own call, BillingClient.addTestPurchase(sku), makes it own a purchase: queryPurchases reports it
// and a purchase flow for that SKU ends OK with it. Callbacks are posted to the main looper, as the
// real client delivers them (under Robolectric, idle the main looper to receive them).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchases = false

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun enablePendingPurchases(): Builder = apply { pendingPurchases = true }

        fun build(): BillingClient {
            val listener = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            require(pendingPurchases) { "Support for pending purchases must be enabled." }
            return BillingClient(listener)
        }
    }

    /** True once the connection set up by startConnection is reported. */
    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) = post {
        // Once true, isReady stays true and onBillingServiceDisconnected is never called, whereas
        // the real client reports a lost connection there.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        if (!isReady) Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        else Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), ownedPurchases(skuType))

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val ready = isReady
        post {
            if (ready) listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK),
                params.skusList.map { SkuDetails(it, params.skuType) }.toMutableList())
            else listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        }
    }

    /** Returns OK when the flow starts; its outcome arrives later at the PurchasesUpdatedListener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity is not used; the real client opens the Play purchase screen over it.
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val purchase = ownedPurchases(params.skuDetails.type).find { it.sku == params.skuDetails.sku }
        post {
            if (purchase != null) purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            else purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val found = synchronized(owned) {
            owned.entries.find { it.value.purchaseToken == params.purchaseToken }?.also {
                it.setValue(Purchase(it.value.sku, it.value.purchaseToken, it.value.purchaseState, true))
            }
        }
        post {
            listener.onAcknowledgePurchaseResponse(
                BillingResult(if (found != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
        }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        // What the test store owns: in-app purchases by SKU.
        private val owned = linkedMapOf<String, Purchase>()
        private var tokens = 0

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** For tests: the user owns [sku] (purchased, acknowledged or not). */
        @JvmStatic
        @JvmOverloads
        fun addTestPurchase(sku: String, acknowledged: Boolean = false) = synchronized(owned) {
            owned[sku] = Purchase(sku, "test-purchase-token-${++tokens}", Purchase.PurchaseState.PURCHASED, acknowledged)
        }

        /** For tests: the user owns nothing again. */
        @JvmStatic
        fun clearTestPurchases() = synchronized(owned) { owned.clear() }

        private fun ownedPurchases(skuType: String): List<Purchase> =
            if (skuType != SkuType.INAPP) emptyList() else synchronized(owned) { owned.values.toList() }
    }
}
