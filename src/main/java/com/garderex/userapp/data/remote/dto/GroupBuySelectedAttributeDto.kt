/*
 * One attribute the buyer picked on a group-buy order (productAttr of GroupBuyOrderDto), decoded
 * with nullable fields so a missing key stays null until the mapper fills in defaults.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuySelectedAttributeDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class) val id: Long? = null,
    val key: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val value: String? = null,
)
