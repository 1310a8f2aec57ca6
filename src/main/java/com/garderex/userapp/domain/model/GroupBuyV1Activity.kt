/*
 * Holds one group-buy activity as plain values, with getters that switch the display text between
 * per-item goods and goods priced by weight.
 */
package com.garderex.userapp.domain.model

/**
 * Only id through canJoin are required; by default the product is metal and the metal code is
 * "AU".
 */
data class GroupBuyV1Activity(
    val id: Long,
    val name: String,
    val productName: String,
    val image: String,
    val weight: String,
    val price: String,
    val deposit: String,
    val people: Int,
    val target: Int,
    val limit: Int,
    val endTime: String,
    val eligibility: String,
    val registeredFrom: String,
    val registeredTo: String,
    val canJoin: Boolean,
    val startTime: String = "",
    val statusName: String = "",
    val activityDetail: String = "",
    val hasExited: Boolean = false,
    val serverTime: String = "",
    val specName: String = "",
    val metalCode: String = "AU",
    val registrationEligible: Boolean = true,
    val status: String = "",
    val excludePurchasedUsers: Boolean = false,
    val purchaseEligible: Boolean = true,
    val purchaseIneligibleReason: String = "",
    val productType: String = "METAL",
    val originalPrice: String = "",
    val groupPrice: String = ""
) {
    val normalProduct: Boolean
        get() = productType == "NORMAL"

    /**
     * The product-type check runs first, so a NORMAL product with metalCode "AG" still gets the
     * per-item label; any other metal code gets the last label.
     */
    val priceLabel: String
        get() = when {
            normalProduct -> "团购价"
            metalCode == "AG" -> "固定银价"
            else -> "固定金价"
        }

    val priceUnit: String
        get() = if (normalProduct) "/件" else "/克"

    /**
     * Per-item goods show groupPrice, which defaults to empty.
     */
    val salePrice: String
        get() = if (normalProduct) groupPrice else price
}
