/*
 * Request payload naming a group-buy order and its payment type, serializable with
 * kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only payType must be supplied; every other field defaults to null.
 */
@Serializable
data class GroupBuyPaymentCallbackRequest(
    val pinkId: Long? = null,
    val payType: String,
    val orderNo: String? = null,
    val pinkOrderId: String? = null,
    val shopId: String? = null
)
