package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * 门店拼团单信息
 */
@Serializable
data class GroupBuyingStorePinkDto(
    val id: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val totalWage: String? = null,
)
