/*
 * Holds one accumulate exchange record decoded by kotlinx.serialization; the defaults let absent
 * keys still decode.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Only requiredWeight bypasses the default String serializer.
 */
@Serializable
data class AccumulateExchangeRecordDto(
    val id: Int = 0,
    val accumulateTypeName: String? = null,
    val rewardName: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val requiredWeight: String? = null,
    val exchangeTime: String? = null,
    val statusName: String? = null,
)
