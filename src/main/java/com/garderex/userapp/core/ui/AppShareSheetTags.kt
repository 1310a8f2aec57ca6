/*
 * Default test tags for the share sheet and its WeChat friend, WeChat Moments, copy-link and
 * cancel actions.
 */
package com.garderex.userapp.core.ui

import androidx.compose.runtime.Immutable

@Immutable
data class AppShareSheetTags(
    val sheet: String = "app_share_sheet",
    val weChatFriend: String = "app_share_wechat_friend",
    val weChatMoments: String = "app_share_wechat_moments",
    val copyLink: String = "app_share_copy_link",
    val cancel: String = "app_share_cancel"
)
