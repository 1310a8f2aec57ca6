/*
 * Describes one courier choice: its base price in yuan, an optional actual price that is null by
 * default, and a cash-on-delivery flag.
 */
package com.garderex.userapp.feature.customfactory

data class CustomFactoryCourierOption(
    val type: Int,
    val name: String,
    val logoUrl: String,
    val basePriceYuan: Double,
    val actualPriceYuan: Double? = null,
    val cod: Boolean = false,
)
