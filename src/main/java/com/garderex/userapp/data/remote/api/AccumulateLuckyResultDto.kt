/*
 * Holds one reward result decoded from a remote response; missing numeric fields become 0 and
 * missing text fields become null.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AccumulateLuckyResultDto(
    val rewardId: Int = 0,
    val rewardName: String? = null,
    val rewardType: Int = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val rewardQuantity: String? = null,
    val rewardUnit: String? = null,
    val message: String? = null
)
