/*
 * Adds one lazy-list row per chat message. Join and paid-order events become plain system bubbles,
 * explaining events become highlighted ones, and all other types become chat bubbles wired to the
 * more-action callback.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.garderex.userapp.domain.model.ChatMessage
import com.garderex.userapp.domain.model.ChatMessageType

/** 消息类型影响渲染样式 — 系统消息 vs 普通弹幕 */
internal fun LazyListScope.danmakuItems(
    messages: List<ChatMessage>,
    onMessageMore: (ChatMessage) -> Unit
) {
    // No key is given, so rows are identified by their position in the list.
    items(messages) { msg ->
        when (msg.type) {
            ChatMessageType.USER_JOIN, ChatMessageType.ORDER_PAID -> SystemBubble(msg.content)
            ChatMessageType.EXPLAINING -> SystemBubble(msg.content, highlight = true)
            else -> ChatBubble(msg, remember(onMessageMore, msg) { { onMessageMore(msg) } })
        }
    }
}
