/*
 * Decides whether chat input is blocked for an IMS session and which chat events touch the
 * composer.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ims.ImsSessionState

/**
 * The closing flag wins over a "closed" status, and null means input is allowed.
 */
fun ImsSessionState.inputBlockedNotice(): String? = when {
    closing -> "正在结束咨询，请稍候"
    status == "closed" -> "本次接待已结束，重新咨询后可继续发送消息"
    else -> null
}

/**
 * Every event not listed yields false.
 */
fun ChatEvent.changesComposer(): Boolean = when (this) {
    is ChatEvent.InputChanged,
    ChatEvent.Send,
    ChatEvent.ToggleEmoji,
    ChatEvent.ToggleMore,
    is ChatEvent.EmojiSelected,
    is ChatEvent.BeiXiaoBaoEmojiSelected,
    ChatEvent.PickImage,
    ChatEvent.PickVideo -> true
    else -> false
}
