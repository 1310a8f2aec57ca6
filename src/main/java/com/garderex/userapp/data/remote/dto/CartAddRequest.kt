/*
 * Serializable request body for adding a product quantity and attribute variant to the cart; live
 * room and session ids default to null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CartAddRequest(
    val productId: Long,
    val cartNum: Int,
    val productAttrUnique: String,
    val liveRoomId: Long? = null,
    val liveSessionId: Long? = null
)
