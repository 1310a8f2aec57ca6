/*
 * Decodes a flash-sale order result, where the order number may arrive as orderNo or as order_no
 * and each is kept separately.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FlashSaleCreateOrderResultDto(
    val orderNo: String? = null,
    @SerialName("order_no")
    val orderNoSnake: String? = null,
)
