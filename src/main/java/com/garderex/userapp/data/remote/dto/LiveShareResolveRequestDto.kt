package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 分享码解析请求。
 */
@Serializable
data class LiveShareResolveRequestDto(
    val code: String
)
