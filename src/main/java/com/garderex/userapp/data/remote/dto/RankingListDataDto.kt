/*
 * Holds one page of ranking data: the user rows plus a total, each falling back to its default
 * when the key is absent.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

@Serializable
data class RankingListDataDto(
    val list: List<RankingUserDto> = emptyList(),
    // 兼容不同类型
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val total: String? = null
)
