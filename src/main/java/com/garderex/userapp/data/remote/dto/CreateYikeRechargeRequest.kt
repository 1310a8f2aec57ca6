/*
 * Serializable request body for a recharge, with all three fields required and the price sent as a
 * string.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateYikeRechargeRequest(
    @SerialName("price")
    val price: String,
    @SerialName("clientRequestId")
    val clientRequestId: String,
    @SerialName("paymentMethod")
    val paymentMethod: String,
)
