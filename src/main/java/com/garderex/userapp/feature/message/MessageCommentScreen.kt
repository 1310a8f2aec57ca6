/*
 * Shows the comment notices by passing the shared notice list screen a fixed title, a category
 * key, a test tag and empty-state text. The view model and the navigation callbacks are forwarded
 * unchanged.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.Composable

@Composable
fun MessageCommentScreen(
    viewModel: MessageNoticeViewModel,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit,
    onArticleClick: (Long) -> Unit,
    onVideoClick: (Long) -> Unit,
) {
    MessageNoticeListScreen(
        viewModel = viewModel,
        title = "评论",
        pagePath = "message_comment",
        screenTag = "message_comment_screen",
        emptyTitle = "暂无评论消息",
        onBack = onBack,
        onUserClick = onUserClick,
        onArticleClick = onArticleClick,
        onVideoClick = onVideoClick,
    )
}
