/*
 * Serializable request pairing a pre-order number with an address ID; orderNo defaults to null,
 * and expressType and couponId default to zero.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSaleSetAddressRequest(
    val preOrderNo: String,
    val orderNo: String? = null,
    val addressId: Long,
    val expressType: Int = 0,
    val couponId: Long = 0L,
)
