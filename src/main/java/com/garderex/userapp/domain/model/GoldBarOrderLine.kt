/*
 * Holds one gold bar order line's product, quantity, fee and weight values, and builds BigDecimal
 * weights on each read, parsing the text form when present and otherwise the Double's toString.
 */
package com.garderex.userapp.domain.model

import com.ionspin.kotlin.bignum.decimal.BigDecimal

/**
 * 金条订单行：下单/订单详情所需字段。
 * 克重可另以字符串给出，用于精确展示（避免浮点导致的失真）。
 */
data class GoldBarOrderLine(
    val productName: String,
    val productImage: String,
    val metalType: Int,
    /** 合计克重（totalWeightText 为空时用于 totalWeightDecimal） */
    val weight: Double,
    val quantity: Int,
    val laborFee: Double,
    val extraFee: Double,
    /** 单件重量（克） */
    val unitWeight: Double = 0.0,
    val totalWeightText: String? = null,
    val unitWeightText: String? = null
) {
    /** 优先解析文本克重，缺省时退回数值克重 */
    val totalWeightDecimal: BigDecimal get() =
        BigDecimal.parseString(totalWeightText ?: weight.toString())

    /**
     * Uses the same fallback as totalWeightDecimal, so with both unit fields left at their
     * defaults it parses "0.0" and gives zero.
     */
    val unitWeightDecimal: BigDecimal get() =
        BigDecimal.parseString(unitWeightText ?: unitWeight.toString())
}
