package com.garderex.userapp.feature.live

/**
 * 直播间信息数据类
 */
data class LiveRoomInfo(
    val roomId: String,
    val title: String,
    val coverUrl: String,
    val anchorName: String,
    val anchorAvatar: String,
    val viewerCount: Int,
    val status: LiveStatus,
    val pushUrl: String? = null,
    val pullUrl: String? = null
)
