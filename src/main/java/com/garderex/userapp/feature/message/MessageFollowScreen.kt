/*
 * Shows the new-follows notice list by reusing the shared notice list screen with the follow type.
 * Only user clicks are forwarded; article and video clicks do nothing.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.Composable

@Composable
fun MessageFollowScreen(
    viewModel: MessageNoticeViewModel,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit
) {
    MessageNoticeListScreen(
        viewModel = viewModel,
        title = "新增关注",
        pagePath = "message_follow",
        screenTag = "message_follow_screen",
        emptyTitle = "暂无新增关注",
        onBack = onBack,
        onUserClick = onUserClick,
        onArticleClick = {},
        onVideoClick = {}
    )
}
