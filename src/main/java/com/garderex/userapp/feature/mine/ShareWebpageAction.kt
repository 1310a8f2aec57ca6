/*
 * Starts a WeChat webpage share and turns any failure into a tip shown to the user, falling back
 * to a fixed text.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.runtime.MutableState

import com.garderex.userapp.core.platform.WeChatShare
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.util.toSafeUserMessage

internal suspend fun shareWebpageAction(
    share: WeChatWebpageShare,
    featureTipMessage: MutableState<String?>,
) {
    // A successful share leaves the tip as it was; only a failed Result writes to it.
    WeChatShare.shareWebpage(share).onFailure {
        featureTipMessage.value = it.message.toSafeUserMessage("无法调起微信")
    }
}
