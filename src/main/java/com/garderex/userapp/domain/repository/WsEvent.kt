/*
 * Models the events a server pushes over a live-room connection as one sealed hierarchy, so a
 * `when` over WsEvent must handle every case or add an else branch. Each event carries a
 * WsEventContext. RoomStatus, GoodsChanged and WatchHeartbeatAck build their default context from
 * their own roomId or roomSessionId when the object is constructed. The other events default to a
 * WsEventContext built with its defaults unless the caller passes one. Because the context is an
 * ordinary constructor property, copy(roomId = 5) on a RoomStatus keeps the old context. To move
 * the context along with the id, pass a new context to copy as well.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.MetalPriceSnapshot

/**
 * 服务器推送事件
 */
sealed interface WsEvent {
    /**
     * This getter builds a new WsEventContext with its defaults on every read. Every event
     * declared here overrides it with a stored constructor property, so it only applies to an
     * implementation that does not override context.
     */
    val context: WsEventContext
        get() = WsEventContext()

    /** 直播状态变更 */
    data class RoomStatus(
        val status: Int,
        val roomId: Long = 0L,
        val roomSessionId: Long = 0L,
        override val context: WsEventContext = WsEventContext(
            roomId = roomId,
            roomSessionId = roomSessionId
        )
    ) : WsEvent

    /** 讲解商品变更 */
    data class GoodsChanged(
        val roomId: Long,
        override val context: WsEventContext = WsEventContext(roomId = roomId)
    ) : WsEvent

    /** 当前讲解商品 */
    data class Explaining(
        val goodsId: Long,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 商品进入冒泡态 */
    data class Bubbling(
        val goodsId: Long,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 聊天消息 */
    data class Chat(
        val message: ChatMessage,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 点赞 */
    data class Like(
        val userId: Long,
        val nickname: String,
        val count: Int,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 在线人数 */
    data class OnlineCount(
        val count: Int,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 用户进入直播间 */
    data class UserJoin(
        val nickname: String,
        val avatar: String,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 用户离开直播间 */
    data class UserLeave(
        val nickname: String,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 用户被踢 */
    data class Kicked(
        val content: String?,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 用户被禁言或解除禁言 */
    data class MemberBanned(
        val uid: Long,
        val banned: Boolean,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 贵金属实时价格 */
    data class GoldPrice(
        val snapshot: MetalPriceSnapshot,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 订单支付播报 */
    data class OrderPaid(
        val nickname: String,
        val goodsTitle: String,
        val amount: Double,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent

    /** 观看心跳回执 */
    data class WatchHeartbeatAck(
        val roomSessionId: Long,
        override val context: WsEventContext = WsEventContext(roomSessionId = roomSessionId)
    ) : WsEvent

    /** 错误提示 */
    data class Error(
        val content: String,
        override val context: WsEventContext = WsEventContext()
    ) : WsEvent
}
