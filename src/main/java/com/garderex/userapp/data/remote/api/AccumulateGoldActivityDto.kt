/*
 * Kotlinx-serialization model of the accumulate-gold activity payload; every property has a
 * default, so keys missing from the response decode to false, null, zero or empty lists instead of
 * failing.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AccumulateGoldActivityDto(
    val activityAvailable: Boolean = false,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val singleAccumulateWeight: String? = null,
    val status: AccumulateGoldStatusDto? = null,
    val exchangeRewards: List<AccumulateGoldRewardDto> = emptyList(),
    val luckyDrawRewards: List<AccumulateGoldRewardDto> = emptyList(),
    val todayLuckyDrawRemaining: Int = 0,
    val activityName: String? = null,
    val activityDescription: String? = null,
)
