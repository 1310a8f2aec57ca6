/*
 * Serializable request body that carries the recharge amount as text and a payment type.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class RechargePreOrderRequest(
    val price: String,
    val payType: String,
)
