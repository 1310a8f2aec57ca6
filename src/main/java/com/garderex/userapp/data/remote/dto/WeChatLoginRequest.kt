package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 微信 App 登录请求。 */
@Serializable
data class WeChatLoginRequest(
    val code: String,
    val platformType: String = "app",
    val spread_spid: Int = 0,
    val inviteCode: String? = null,
)
