/*
 * Serializable payment-scene record where every field is nullable and defaults to null, so JSON
 * that omits a key decodes without failing.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Only feeRatePercent uses a custom serializer, and channels holds nested YikePaymentChannelDto
 * entries.
 */
@Serializable
data class YikePaymentSceneDto(
    val sceneKey: String? = null,
    val sceneName: String? = null,
    val available: Boolean? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val feeRatePercent: String? = null,
    val expireMinutes: Int? = null,
    val channels: List<YikePaymentChannelDto>? = null
)
