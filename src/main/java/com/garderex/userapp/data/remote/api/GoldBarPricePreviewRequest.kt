/*
 * Serializable request previewing an order's price; expressType may be null.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarPricePreviewRequest(
    val orderNo: String,
    val deliveryType: Int,
    val expressType: Int? = null
)
