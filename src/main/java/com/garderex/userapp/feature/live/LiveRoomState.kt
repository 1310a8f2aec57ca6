/*
 * Holds the whole live-room screen state as one immutable value implementing UiState, covering
 * room and anchor details, goods, trading, chat and playback flags, panels, sharing and floating
 * likes. Every field has a default, so a fresh instance starts in Loading with empty lists and
 * nothing shown. The derived properties form a chain: the metal type is read from the bubbling
 * goods, and that type picks both the balance shown and the price quote that decides whether the
 * metal widget appears.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.LiveGoods
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.LiveShareInfo
import com.garderex.userapp.domain.model.MetalPriceSnapshot
import com.garderex.userapp.domain.model.MetalType

/**
 * 直播间 MVI State。聚合房间、聊天、商品、贵金属等子状态。
 */
data class LiveRoomState(
    // 房间
    val loadState: RoomLoadState = RoomLoadState.Loading,
    val room: LiveRoom? = null,
    val previousRoom: LiveRoom? = null,
    val nextRoom: LiveRoom? = null,
    val isSwitchingRoom: Boolean = false,
    val previewReadyRoomIds: Set<Long> = emptySet(),
    val onlineCount: Int = 0,
    val totalViews: Int = 0,
    val anchorNickname: String = "",
    val anchorAvatar: String = "",
    val anchorFollowed: Boolean = false,
    val isAnchorFollowStateConfirmed: Boolean = false,
    val isFollowLoading: Boolean = false,
    val metalBalanceGrams: Map<MetalType, String> = emptyMap(),
    val metalPrices: MetalPriceSnapshot? = null,
    val explainingGoods: LiveGoods? = null,
    val bubblingGoods: LiveGoods? = null,
    val replayUrl: String = "",
    val replayPlaybackRevision: Long = 0L,
    val isReplayRefreshing: Boolean = false,
    val featuredDismissed: Boolean = false,

    // 商品
    val goods: List<LiveGoods> = emptyList(),
    val goodsSearchQuery: String = "",
    val isGoodsLoading: Boolean = false,
    val goodsLoadError: String? = null,

    // 商品交易
    val productCommerce: LiveProductCommerceState = LiveProductCommerceState(),

    // 聊天
    val messages: List<ChatMessage> = emptyList(),
    val connected: Boolean = false,
    val isPlaybackActive: Boolean = false,
    val isLivePlaybackAllowed: Boolean = false,
    val livePlaybackRevision: Long = 0L,
    val isLivePlaybackRefreshing: Boolean = false,
    val livePlaybackRefreshError: String? = null,
    val isLiveSessionInvalid: Boolean = false,
    val isBuffering: Boolean = false,
    val showReconnectTip: Boolean = false,
    val realtimeConnectionError: String? = null,
    val chatInput: String = "",
    val isChatSending: Boolean = false,
    val isChatBanned: Boolean = false,

    // 面板
    val goodsPanelOpen: Boolean = false,
    val emojiPanelOpen: Boolean = false,

    // 分享 / token / 吐司
    val shareInfo: LiveShareInfo? = null,
    val liveToken: String = "",
    val snackMessage: String? = null,
    val errorMessage: String? = null,

    // 点赞动画
    val floatingLikes: List<FloatingLike> = emptyList(),
    val currentUserId: Long = 0L,
    val blockedUserIds: Set<Long> = emptySet(),
) : UiState {
    // Login is judged only by a non-blank live token; currentUserId plays no part in it.
    val isLoggedIn: Boolean get() = liveToken.isNotBlank()

    // Compares the bubbling goods' metalType with each enum code. A null bubbling item or an
    // unmatched code falls back to GOLD, so with nothing bubbling the gold figures are shown.
    val displayedMetalType: MetalType
        get() = when (bubblingGoods?.metalType) {
            MetalType.PLATINUM.code -> MetalType.PLATINUM
            MetalType.SILVER.code   -> MetalType.SILVER
            else                    -> MetalType.GOLD
        }

    // Null when no balance is stored for the displayed metal.
    val displayedMetalBalanceGrams: String?
        get() = metalBalanceGrams[displayedMetalType]

    // False when no price snapshot exists. Otherwise it is true only if the quote for the
    // displayed metal reports isValid. The when has no else branch, so a new MetalType would need
    // its own branch here.
    val showMetalWidget: Boolean
        get() = metalPrices?.let { snap ->
            val q = when (displayedMetalType) {
                MetalType.GOLD     -> snap.gold
                MetalType.PLATINUM -> snap.platinum
                MetalType.SILVER   -> snap.silver
            }
            q.isValid()
        } ?: false
}
