/*
 * Holds what an order-confirmation screen needs for one pre-order: the delivery address, line
 * items, money amounts as strings, wallet balances and which payment options are open. It also
 * derives flags for whether an address exists and how the items are priced.
 */
package com.garderex.userapp.domain.model

/**
 * With an empty item list, both isPureFixedPrice and hasWeightPricedItems are false. An order
 * whose items mix fixed and weight pricing has the second flag true and the first false.
 */
data class OrderConfirm(
    val preOrderNo: String,
    val mallType: Int,
    // Address
    val addressId: Long,
    val realName: String,
    val phone: String,
    val addressDetail: String,
    val isDefaultAddress: Boolean = false,
    // Items
    val items: List<OrderConfirmItem>,
    // Amounts
    val proNum: Int,
    val proTotalFee: String,
    val proTotalWeight: String,
    val totalLaborCost: String,
    val totalAdditionalAmount: String,
    val totalFixedPrice: String = "0.00",
    val freightFee: String,
    val couponFee: String,
    val vipLevelDis: String,
    val payFee: String,
    // Wallet
    val userBalance: String,
    val userIntegral: Int,
    val couponId: Long?,
    val auBalance: String,
    val ptBalance: String,
    val agBalance: String,
    val metalType: Int,
    // Payment options
    val yuePayOpen: Boolean,
    val aliPayOpen: Boolean,
    val weixinPayOpen: Boolean,
    val selfMentionOpen: Boolean,
) {
    /**
     * Any addressId of zero or below counts as no address, so 0 gives false.
     */
    val hasAddress: Boolean get() = addressId > 0

    /**
     * True when the order has items and every item uses a fixed pricing mode.
     */
    val isPureFixedPrice: Boolean
        get() = items.isNotEmpty() && items.all { it.pricingMode.isFixed }

    /**
     * True when at least one item is not fixed-price.
     */
    val hasWeightPricedItems: Boolean
        get() = items.any { !it.pricingMode.isFixed }
}
