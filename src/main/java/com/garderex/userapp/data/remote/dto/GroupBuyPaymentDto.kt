/*
 * Payment response whose three string fields all default to null, so any key may be absent when
 * decoding.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyPaymentDto(
    val alipayRequest: String? = null,
    val orderInfo: String? = null,
    val orderNo: String? = null
)
