/*
 * Serializable request body bundling product id, quantity and delivery type for adding to the
 * cart.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarCartAddRequest(
    val productId: Long,
    val quantity: Int,
    val deliveryType: Int
)
