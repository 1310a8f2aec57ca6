package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

// ==================== 关注列表响应包装 ====================

@Serializable
data class FollowListDataDto(
    val list: List<FollowUserDto> = emptyList(),
    val total: Int = 0
)
