package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveRoomStatus
import com.garderex.userapp.domain.model.RoomType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveRoomDto(
    val id: Long = 0,
    @SerialName("merchant_id") val merchantId: Long = 0,
    @SerialName("store_id") val legacyStoreId: Long = 0,
    val title: String = "",
    @SerialName("cover_img") val coverImg: String = "",
    val status: Int = 0,
    @SerialName("start_time") val startTime: Long = 0,
    @SerialName("end_time") val endTime: Long = 0,
    @SerialName("scheduled_time") val scheduledTime: Long = 0,
    @SerialName("room_type") val roomType: Int = 1,
    val description: String = "",
    @SerialName("anchor_member_id") val anchorMemberId: Long = 0,
    @SerialName("play_rtmp_url") val playRtmpUrl: String = "",
    @SerialName("rtmp_url") val legacyRtmpUrl: String = "",
    @SerialName("play_flv_url") val playFlvUrl: String = "",
    @SerialName("play_hls_url") val playHlsUrl: String = "",
    @SerialName("play_url") val playUrl: String = "",
    val weight: Int = 0,
    @SerialName("online_count") val onlineCount: Int = 0,
    @SerialName("anchor_nickname") val anchorNickname: String = "",
    @SerialName("anchor_avatar") val anchorAvatar: String = "",
    @SerialName("current_session_id") val currentSessionId: Long = 0,
    @SerialName("replay_url") val replayUrl: String = "",
    @SerialName("goods_count") val goodsCount: Int? = null,
) {
    /**
     * An override replaces its decoded field whenever it is non-null, so an empty-string or zero
     * override still wins. For example, onlineCountOverride = 0 yields 0 even if online_count was
     * 120. A merchant_id of 0 with store_id 7 gives merchantId 7.
     */
    fun toDomain(
        onlineCountOverride: Int? = null,
        anchorNicknameOverride: String? = null,
        anchorAvatarOverride: String? = null,
    ): LiveRoom = LiveRoom(
        id = id,
        // merchant_id 不大于 0 时回退到 store_id
        merchantId = if (merchantId > 0) merchantId else legacyStoreId,
        title = title,
        coverImg = coverImg,
        status = LiveRoomStatus.fromCode(status),
        startTime = startTime,
        endTime = endTime,
        scheduledTime = scheduledTime,
        roomType = RoomType.fromCode(roomType),
        description = description,
        anchorMemberId = anchorMemberId,
        // play_rtmp_url 为空白时使用 rtmp_url
        playRtmpUrl = playRtmpUrl.ifBlank { legacyRtmpUrl },
        playFlvUrl = playFlvUrl,
        playHlsUrl = playHlsUrl,
        playUrl = playUrl,
        weight = weight,
        onlineCount = onlineCountOverride ?: onlineCount,
        anchorNickname = anchorNicknameOverride ?: anchorNickname,
        anchorAvatar = anchorAvatarOverride ?: anchorAvatar,
        currentSessionId = currentSessionId,
        replayUrl = replayUrl,
        goodsCount = goodsCount,
    )
}
