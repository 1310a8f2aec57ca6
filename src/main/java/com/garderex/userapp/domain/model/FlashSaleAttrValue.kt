/*
 * Describes one priced flash-sale variant: weight, unit price, extra charge, stock, sales, image
 * and an optional original price.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.util.formatDecimal2

data class FlashSaleAttrValue(
    val id: Long,
    val suk: String = "",
    val weight: Double,
    val price: Double,
    val additionalAmount: Double,
    val stock: Int,
    val image: String,
    val sales: Int,
    val originalPrice: Double? = null
) {
    /** 实时计算价格：重量 × 单价 + 附加金额 */
    fun calcTotalPrice(): Double = weight * price + additionalAmount

    /**
     * Formats the computed total with formatDecimal2; for example, weight 2.0, price 10.5 and
     * additional 3.0 give 24.0 before formatting.
     */
    fun formatTotal(): String = formatDecimal2(calcTotalPrice())
}
