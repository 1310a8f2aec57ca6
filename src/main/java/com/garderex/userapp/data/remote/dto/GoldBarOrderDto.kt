/*
 * Holds a gold bar order for kotlinx serialization; every field has a default, so missing keys
 * still decode, and the order number may arrive as orderNo or order_no.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoldBarOrderDto(
    val id: Long = 0,
    val orderNo: String = "",
    @SerialName("order_no") val orderNoSnake: String? = null,
    val status: String = "LOCKED"
)
