/*
 * Holds a decoded VIP level benefit whose sold and discount values both pass through
 * FlexibleStringOrNullSerializer and stay null when absent.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class CurrentVipLevelBenefitDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class) val sold: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val discount: String? = null
)
