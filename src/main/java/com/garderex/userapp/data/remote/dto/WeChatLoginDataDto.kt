package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 微信登录 API data 对象。
 */
@Serializable
data class WeChatLoginDataDto(
    val token: String? = null,
    val uid: Long? = null,
    val nikeName: String? = null,
    val phone: String? = null,
    val type: String? = null,
    val key: String? = null,
)
