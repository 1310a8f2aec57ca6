/*
 * Decodes a live room's detail payload and converts it into the domain RoomDetail. Every field has
 * a default, so missing keys decode as zero, empty text or null goods rather than failing.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.RoomDetail
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoomDetailDto(
    val room: LiveRoomDto = LiveRoomDto(),
    @SerialName("online_count") val onlineCount: Int = 0,
    @SerialName("total_views") val totalViews: Int = 0,
    @SerialName("anchor_nickname") val anchorNickname: String = "",
    @SerialName("anchor_avatar") val anchorAvatar: String = "",
    @SerialName("explaining_goods") val explainingGoods: LiveGoodsDto? = null,
    @SerialName("bubbling_goods") val bubblingGoods: LiveGoodsDto? = null,
    @SerialName("replay_url") val replayUrl: String = "",
) {
    /**
     * The online count, anchor nickname and avatar go into the nested room conversion and also
     * onto the top level, so both carry the same values. Absent goods stay null.
     */
    fun toDomain(): RoomDetail = RoomDetail(
        room = room.toDomain(onlineCount, anchorNickname, anchorAvatar),
        onlineCount = onlineCount,
        totalViews = totalViews,
        anchorNickname = anchorNickname,
        anchorAvatar = anchorAvatar,
        explainingGoods = explainingGoods?.toDomain(),
        bubblingGoods = bubblingGoods?.toDomain(),
        replayUrl = replayUrl,
    )
}
