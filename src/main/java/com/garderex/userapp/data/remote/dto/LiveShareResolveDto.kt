package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.ResolvedLiveShare
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 分享码解析结果。
 *
 * @property code   分享码
 * @property roomId 关联直播间 ID
 * @property title  直播间标题
 * @property anchorName 主播昵称
 * @property coverImg   封面
 * @property status LiveRoomStatus code
 * @property room   直播间信息，可为 null
 */
@Serializable
data class LiveShareResolveDto(
    val code: String = "",
    @SerialName("room_id") val roomId: Long = 0,
    val title: String = "",
    @SerialName("anchor_name") val anchorName: String = "",
    @SerialName("cover_img") val coverImg: String = "",
    val status: Int = 2,
    val room: LiveRoomDto? = null
) {
    /** 转 Domain；roomId 无效时回退到 room.id */
    fun toDomain(): ResolvedLiveShare = ResolvedLiveShare(
        code = code,
        roomId = roomId.takeIf { it > 0 } ?: (room?.id ?: 0L),
        title = title,
        anchorName = anchorName,
        coverImg = coverImg,
        status = LiveRoomStatus.fromCode(status),
        currentSessionId = room?.currentSessionId ?: 0L
    )
}
