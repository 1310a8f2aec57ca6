package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** WebSocket 单条行情条目。 */
@Serializable
data class GoldQuoteWsItem(
    @SerialName("raw_key") val rawKey: String = "",
    @Serializable(with = FlexibleStringOrNullSerializer::class) val buy: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val sell: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val high: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val low: String? = null,
    val at: String? = null,
)
