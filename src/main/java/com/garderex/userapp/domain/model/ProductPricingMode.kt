/*
 * Maps the integer pricing mode received from the wire to an enum.
 */
package com.garderex.userapp.domain.model

/**
 * 商品定价模式。
 *
 * - [WEIGHT]：单价 / 斤模式（1）；
 * - [FIXED]：规格价格模式（2）。
 *
 * 未知或缺失的值按 [WEIGHT] 处理。
 */
enum class ProductPricingMode(val wireValue: Int) {
    WEIGHT(1),
    FIXED(2);

    val isFixed: Boolean get() = this == FIXED

    companion object {
        /**
         * Any value other than 2, including null, yields WEIGHT.
         */
        fun fromWire(value: Int?): ProductPricingMode = if (value == FIXED.wireValue) FIXED else WEIGHT
    }
}
