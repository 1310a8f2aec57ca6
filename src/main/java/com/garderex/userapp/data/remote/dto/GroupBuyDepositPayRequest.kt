/*
 * Holds the payment type, order and shop identifiers sent for a deposit payment, encoded by
 * kotlinx.serialization.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyDepositPayRequest(
    val payType: String,
    val pinkOrderId: String,
    val shopId: String
)
