/*
 * Serializable query for a page of flash-sale orders; unless given, it asks for page 1 with 20
 * items.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSaleOrderListRequest(
    val page: Int = 1,
    val limit: Int = 20,
    val status: Int = -1
)
