/*
 * Serializable payment reply with all fields nullable and defaulted, so keys missing from the
 * response decode to null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FlashSalePayResultDto(
    val payType: String? = null,
    val alipayRequest: String? = null,
    val prepayWithRequestPaymentResponse: String? = null
)
