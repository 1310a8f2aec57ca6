/*
 * Shares a ranking webpage to WeChat and, if it fails, writes a user-facing error into the shared
 * message state.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.WeChatShare
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.util.toSafeUserMessage

internal suspend fun shareRankingWebpage(
    share: WeChatWebpageShare,
    shareMessage: MutableState<String?>
) {
    // Success leaves shareMessage as it was, so an earlier message is not cleared.
    WeChatShare.shareWebpage(share)
        .onFailure { throwable ->
            shareMessage.value =
                throwable.message.toSafeUserMessage("无法调起微信")
        }
}
