/*
 * Payment response whose string fields are all optional; any the JSON omits stays null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarInstantPayResponseDto(
    val orderInfo: String? = null,
    val orderString: String? = null,
    val orderNo: String? = null,
    val alipayRequest: String? = null
)
