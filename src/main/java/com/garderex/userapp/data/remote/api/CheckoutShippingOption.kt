/*
 * Serializable shipping choice; cod defaults to false when the payload omits it.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutShippingOption(
    val expressType: Int,
    val name: String,
    val baseFee: String,
    val shippingFee: String,
    val cod: Boolean = false,
)
