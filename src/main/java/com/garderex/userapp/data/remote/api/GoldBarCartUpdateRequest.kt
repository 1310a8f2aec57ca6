/*
 * Serializable request body carrying a cart item's id, new quantity and delivery type.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarCartUpdateRequest(val id: Long, val quantity: Int, val deliveryType: Int)
