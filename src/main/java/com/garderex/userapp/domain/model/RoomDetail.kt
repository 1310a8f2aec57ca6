/*
 * Combines a live room with its view counts, anchor profile and any goods being explained or
 * bubbled.
 */
package com.garderex.userapp.domain.model

data class RoomDetail(
    val room: LiveRoom,
    val onlineCount: Int,
    val totalViews: Int,
    val anchorNickname: String,
    val anchorAvatar: String,
    val explainingGoods: LiveGoods?,
    val replayUrl: String,
    val bubblingGoods: LiveGoods? = null,
)
