/*
 * Serializable request locking a product's price for a quantity and delivery type.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarProductLockPriceRequest(
    val productId: Long,
    val quantity: Int,
    val deliveryType: Int
)
