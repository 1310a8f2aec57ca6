/*
 * Models a live room and derives an ordered playback list from its stream URL fields.
 * livePlaybackUrls sorts each non-blank trimmed URL into a rank bucket by scheme or extension,
 * then flattens the buckets in rank order and removes duplicates.
 */
package com.garderex.userapp.domain.model

enum class LiveRoomStatus(val code: Int) {
    SCHEDULED(0),  // 预告
    LIVING(1),     // 直播中
    ENDED(2);     // 已结束

    companion object {
        /** 未知状态码按已结束处理 */
        fun fromCode(code: Int) = entries.find { it.code == code } ?: ENDED
    }
}

/**
 * 直播间模型
 */
data class LiveRoom(
    val id: Long,
    val merchantId: Long,
    val title: String,
    val coverImg: String,
    val status: LiveRoomStatus,
    val startTime: Long = 0,
    val endTime: Long = 0,
    val scheduledTime: Long = 0,
    val roomType: RoomType = RoomType.MERCHANT,
    val description: String = "",
    val anchorMemberId: Long = 0L,
    val playRtmpUrl: String = "",
    val playFlvUrl: String = "",
    val playHlsUrl: String = "",
    val playUrl: String = "",
    val weight: Int = 0,
    val onlineCount: Int = 0,
    val anchorNickname: String = "",
    val anchorAvatar: String = "",
    val currentSessionId: Long = 0L,
    val replayUrl: String = "",
    val goodsCount: Int? = null
)

/** 按协议优先级（artc、rtmp、flv、m3u8、其他）排序并去重的播放地址 */
fun LiveRoom.livePlaybackUrls(includeRtmp: Boolean = true): List<String> {
    /**
     * Buckets are indexed by rank 0 to 4, so the flatten order sets the priority.
     */
    val buckets = List(5) { mutableListOf<String>() }
    fun add(url: String, rank: Int) {
        val normalized = url.trim()
        if (normalized.isEmpty()) return
        val lower = normalized.lowercase()
        val detectedRank = when {
            lower.startsWith("artc://") -> 0
            lower.startsWith("rtmp://") -> 1
            lower.contains(".flv") -> 2
            lower.contains(".m3u8") -> 3
            else -> rank
        }
        // Any rtmp URL is dropped when excluded, even one found in playUrl.
        if (detectedRank == 1 && !includeRtmp) return
        buckets[detectedRank].add(normalized)
    }
    add(playUrl, 4)
    add(playRtmpUrl, 1)
    add(playFlvUrl, 2)
    add(playHlsUrl, 3)
    /**
     * distinct keeps the first copy, so a URL held in two fields stays only at its higher-priority
     * position.
     */
    return buckets.flatten().distinct()
}
