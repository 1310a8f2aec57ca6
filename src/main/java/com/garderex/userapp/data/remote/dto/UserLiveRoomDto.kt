/*
 * Maps a serializable live-room record, whose times are Long timestamps, into the domain LiveRoom.
 * Every field except id has a default, so a payload may omit them.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.RoomType
import kotlinx.serialization.Serializable

// ══════════════════════════════════════════════════════════════
//  直播间 DTO（时间字段为 Long 时间戳）
// ══════════════════════════════════════════════════════════════

@Serializable
data class UserLiveRoomDto(
    val id: Long,
    val merchantId: Long = 0,
    val anchorMemberId: Long = 0,
    val title: String = "",
    val coverImg: String = "",
    val status: Int = 2,
    val startTime: Long = 0,
    val endTime: Long = 0,
    val scheduledTime: Long = 0,
    val roomType: Int = 1,
    val replayUrl: String = ""
) {
    /**
     * Copies every field across unchanged except status and roomType, which are converted from
     * integer codes through LiveRoomStatus.fromCode and RoomType.fromCode. When the payload omits
     * them, the codes 2 and 1 are converted instead.
     */
    fun toDomain(): LiveRoom = LiveRoom(
        id = id,
        merchantId = merchantId,
        title = title,
        coverImg = coverImg,
        status = LiveRoomStatus.fromCode(status),
        startTime = startTime,
        endTime = endTime,
        scheduledTime = scheduledTime,
        roomType = RoomType.fromCode(roomType),
        anchorMemberId = anchorMemberId,
        replayUrl = replayUrl
    )
}
