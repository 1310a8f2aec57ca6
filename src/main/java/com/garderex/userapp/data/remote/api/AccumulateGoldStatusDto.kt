/*
 * Holds the accumulated total from a remote response, decoded with a custom serializer; absent
 * values decode as null.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AccumulateGoldStatusDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalAccumulated: String? = null
)
