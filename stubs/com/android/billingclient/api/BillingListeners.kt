// Stand-in for Google Play Billing 3.x's listener interfaces (not served by Maven Central), with the
// parameter types BillingController overrides them with; fun interfaces, so lambdas work too.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult?, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}
