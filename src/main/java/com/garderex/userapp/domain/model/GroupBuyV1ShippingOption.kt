/*
 * Shipping option whose fees arrive as strings and are compared as numbers.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1ShippingOption(
    val expressType: Int,
    val name: String,
    val baseFee: String,
    val shippingFee: String,
    val cod: Boolean = false,
) {
    /**
     * Both fees are parsed on every read, so "12" against "8" gives true, and text that is not a
     * number throws NumberFormatException.
     */
    val discounted: Boolean get() = baseFee.toDouble() > shippingFee.toDouble()
}
