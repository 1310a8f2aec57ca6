package com.garderex.userapp.domain.model

/**
 * 直播会话信息。
 */
data class LiveSession(
    val token: String,
    val expireAt: Long,
    val merchantToken: String = "",
    val anchorToken: String = "",
    val anchorExpireAt: Long = 0L,
    val merchantApproved: Boolean = false,
    val canLive: Boolean = false
)
