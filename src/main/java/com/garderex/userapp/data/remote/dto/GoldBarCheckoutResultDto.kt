/*
 * Serializable checkout result where every field is optional and defaults to null when absent.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoldBarCheckoutResultDto(
    val quote: GoldBarOrderDetailDto? = null,
    val actualPayAmount: String? = null,
    val integralPreview: IntegralDeductionPreviewDto? = null,
)
