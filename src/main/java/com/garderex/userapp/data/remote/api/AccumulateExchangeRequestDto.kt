/*
 * Defines a serializable request body pairing an accumulate type and reward id with optional
 * receiver and remark fields.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/**
 * Only accumulateType and rewardId are required; every nullable field defaults to null, so callers
 * may omit it.
 */
@Serializable
data class AccumulateExchangeRequestDto(
    val accumulateType: Int,
    val rewardId: Int,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val receiverAddress: String? = null,
    val expressCompany: String? = null,
    val remark: String? = null,
)
