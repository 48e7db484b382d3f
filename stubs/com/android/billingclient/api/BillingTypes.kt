// Stand-in for Google Play Billing 3.x's value types (not served by Maven Central): results,
// purchases, SKU details and the parameter objects BillingController builds.
package com.android.billingclient.api

/**
 * Only the response code; the library's BillingResult also carries a debug message.
 */
data class BillingResult(val responseCode: Int)

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {

    /**
     * Only PURCHASED exists here; the library also defines PENDING and UNSPECIFIED_STATE.
     */
    object PurchaseState {
        const val PURCHASED = 1
    }

    /** null purchasesList means the query failed (see billingResult). */
    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)

    override fun toString() = "Purchase(sku=$sku, state=$purchaseState, acknowledged=$isAcknowledged)"
}

class SkuDetails(val sku: String, val type: String) {
    override fun toString() = "SkuDetails(sku=$sku, type=$type)"
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String? = null

        fun setSkusList(skusList: List<String>): Builder = apply { skus = skusList.toList() }
        fun setType(type: String): Builder = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, requireNotNull(type) { "SKU type must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(requireNotNull(skuDetails) { "SkuDetails must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
