/*
 * Holds the pre-order load payload that kotlinx.serialization decodes: an optional nested order
 * object, three balance strings, an integer metal type and five status or flag strings.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the JSON still decode. The seven String
 * fields use FlexibleStringOrNullSerializer instead of the default String serializer.
 */
@Serializable
data class LoadPreOrderDto(
    val orderInfoVo: OrderInfoVoDto? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val auBalance: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val ptBalance: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val agBalance: String? = null,
    val metalType: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val yuePayStatus: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val aliPayStatus: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val payWeixinOpen: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val storeSelfMention: String? = null,
)
