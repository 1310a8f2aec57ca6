/*
 * Serializable pre-order line item holding flash-sale product id, attribute value id and quantity.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSalePreOrderDetail(
    val attrValueId: Long,
    val seckillProductId: Long,
    val productNum: Int
)
