/*
 * Decoded mall payment result; every field defaults to null, so absent JSON keys still
 * deserialize.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MallPaymentResultDto(
    val payType: String? = null,
    val alipayRequest: String? = null,
    val prepayWithRequestPaymentResponse: WeChatPrepayDto? = null
)
