package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 关注用户信息
 */
@Serializable
data class FollowUserDto(
    val userId: Long = 0,
    val userName: String = "",
    val usePicture: String = "",
    val followMark: Boolean = false,
    val mark: String? = null,
    val signature: String? = null,
)
