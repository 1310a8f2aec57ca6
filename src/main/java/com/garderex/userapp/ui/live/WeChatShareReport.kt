/*
 * Shares a webpage through WeChat and, if sharing fails, asks the view model to show a message
 * built from the error.
 */
package com.garderex.userapp.ui.live

import com.garderex.userapp.core.platform.WeChatShare
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.feature.live.LiveRoomEvent
import com.garderex.userapp.feature.live.LiveRoomViewModel

internal suspend fun shareWebpageAndReport(
    request: WeChatWebpageShare,
    vm: LiveRoomViewModel,
) {
    // Only the failure branch acts: a successful share sends no event, and the error is not
    // rethrown.
    WeChatShare
        .shareWebpage(request)
        .onFailure { error ->
            vm.sendEvent(
                event =
                    LiveRoomEvent.ShowPlatformMessage(
                        message =
                            error.message.toSafeUserMessage(
                                fallback = "无法调起微信",
                            ),
                    ),
            )
        }
}
