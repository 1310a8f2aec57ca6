package com.garderex.userapp.feature.home

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.platform.WeChatShare
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.util.toSafeUserMessage

/**
 * Starts a WeChat webpage share; if the returned Result fails, the error's message, passed through
 * toSafeUserMessage with a fallback text, goes into message.
 */
internal suspend fun shareWebpageOrReport(
    share: WeChatWebpageShare,
    message: MutableState<String?>,
) {
    WeChatShare.shareWebpage(share).onFailure { error ->
        message.value = error.message.toSafeUserMessage("无法调起微信")
    }
}
