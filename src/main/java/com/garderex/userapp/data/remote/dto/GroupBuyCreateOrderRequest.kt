/*
 * Holds the fields sent to create an order, and kotlinx.serialization encodes each property under
 * its own name.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyCreateOrderRequest(
    val combinationId: Long,
    val pinkOrderId: String,
    val payType: String,
    val purchaseQuantity: Int,
    val attrValueId: String
)
