package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AbacusPriceDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class) val sellPrice: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val adjustPrice: String? = null,
)
