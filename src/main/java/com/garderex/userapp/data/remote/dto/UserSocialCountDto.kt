package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 用户社交统计 DTO
 */
@Serializable
data class UserSocialCountDto(
    val followCount: Int = 0,
    val fansCount: Int = 0,
    val likeCount: Int = 0,
    val collectCount: Int = 0,
    val followMark: Boolean = false,
)
