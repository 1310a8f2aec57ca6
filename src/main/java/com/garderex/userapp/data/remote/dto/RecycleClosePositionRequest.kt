/*
 * Serializable request body sending an order number, price and weight as strings, plus an integer
 * close type.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RecycleClosePositionRequest(
    val orderNo: String,
    val realTimePrice: String,
    val closeWeight: String,
    val closeType: Int
)
