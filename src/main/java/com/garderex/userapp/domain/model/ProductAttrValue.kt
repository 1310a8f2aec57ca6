/*
 * Describes one SKU of a product and derives its weight-based price in yuan as Doubles;
 * formatTotal builds on calcTotalPrice, which builds on calcUnitPrice, so changing the unit
 * formula changes all three.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.util.formatFixed

data class ProductAttrValue(
    val id: Long,
    /** SKU 规格名称，如「50斤」 */
    val suk: String = "",
    /** 斤 */
    val weight: Double,
    // 规格文字，如 "50斤"、"1件"
    val weightText: String = "",
    /** 单价（元/斤） */
    val price: Double,
    /** 每斤附加金额（元） */
    val additionalAmount: Double,
    val stock: Int,
    val image: String,
    val sales: Int,
    val storePrice: Double = 0.0,
    /** SKU 定价 */
    val fixedUnitPrice: Money = Money.ofFen(0)
) {
    /**
     * 单件价（元）：斤数 × 元/斤 单价 + 每斤附加金额
     */
    fun calcUnitPrice(): Double {
        // Ignores fixedUnitPrice and storePrice; e.g. weight 50, price 2.0, additionalAmount 5.0
        // gives 50 × 2.0 + 5.0 = 105.0.
        return weight * price + additionalAmount
    }

    /** 按购买件数算小计（元） */
    fun calcTotalPrice(cartNum: Int): Double = calcUnitPrice() * cartNum

    /** 格式化总价，统一保留两位小数用于展示 */
    fun formatTotal(cartNum: Int): String = formatFixed(calcTotalPrice(cartNum), 2)
}
