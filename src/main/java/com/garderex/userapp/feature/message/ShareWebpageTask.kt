/*
 * Shares a webpage through WeChatShare and writes a user-facing text into the message state only
 * when the returned result is a failure.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.platform.WeChatShare
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.util.toSafeUserMessage

internal suspend fun shareWebpageTask(
    share: WeChatWebpageShare,
    message: MutableState<String?>,
) {
    // On failure, the error's message and a fixed default text go to toSafeUserMessage; success
    // leaves the message state unchanged.
    WeChatShare.shareWebpage(share).onFailure { error ->
        message.value = error.message.toSafeUserMessage("无法调起微信")
    }
}
