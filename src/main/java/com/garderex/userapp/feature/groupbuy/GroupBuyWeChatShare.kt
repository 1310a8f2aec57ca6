/*
 * Starts a WeChat webpage share and, if the returned Result fails, shows a snackbar with the
 * failure text, which toSafeUserMessage turns into a default when needed.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.material3.SnackbarHostState
import com.garderex.userapp.core.platform.WeChatShare
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.util.toSafeUserMessage

internal suspend fun shareWebpageAndReport(
    share: WeChatWebpageShare,
    snackbar: SnackbarHostState,
) {
    WeChatShare.shareWebpage(share).onFailure {
        snackbar.showSnackbarMessage(
            it.message.toSafeUserMessage("无法调起微信"),
        )
    }
}
